package com.twitter.sdk.android.core;

import android.content.Context;

/**
 * Stand-in for Twitter Kit's Twitter: keeps the configuration, and the API base URL that it reads
 * from the app's string resource twitter_api_base.
 */
public class Twitter {
    private static TwitterConfig config;
    private static String apiBase;

    public static void initialize(TwitterConfig twitterConfig) {
        Context context = twitterConfig.context;
        apiBase = context.getString(context.getResources().getIdentifier("twitter_api_base", "string", context.getPackageName()));
        config = twitterConfig;
    }

    /** The URL the API paths are resolved against. */
    public static String getApiBase() {
        return apiBase;
    }

    /** Logs a failed request through the configured logger. */
    public static void logError(TwitterException exception) {
        if (config != null && config.logger != null) {
            config.logger.e("Twitter", exception.getMessage(), exception);
        }
    }
}

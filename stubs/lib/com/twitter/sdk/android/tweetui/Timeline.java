package com.twitter.sdk.android.tweetui;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Stand-in for Twitter Kit's timelines: fetches one page of tweets from an API path, newest first. */
public abstract class Timeline {
    /** The API path and query, relative to Twitter.getApiBase(). */
    abstract String path();

    /** Blocks while it fetches; an I/O error or an error status throws. */
    List<Tweet> load() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(Twitter.getApiBase() + path()).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new TwitterException("HTTP " + connection.getResponseCode() + " for " + path(), null);
                }
                try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                    return new Gson().fromJson(reader, new TypeToken<List<Tweet>>() {}.getType());
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            throw new TwitterException(e.getMessage(), e);
        }
    }

    static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}

package com.twitter.sdk.android.core;

import android.util.Log;

/** Stand-in for Twitter Kit's DefaultLogger: logs to logcat the messages at or above its level. */
public class DefaultLogger {
    private final int logLevel;

    public DefaultLogger(int logLevel) {
        this.logLevel = logLevel;
    }

    public void e(String tag, String text, Throwable throwable) {
        if (logLevel <= Log.ERROR) {
            Log.e(tag, text, throwable);
        }
    }
}

package com.twitter.sdk.android.core;

/** Stand-in for Twitter Kit's Callback: told on the main thread whether a request succeeded. */
public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}

package com.twitter.sdk.android.core;

/** Stand-in for Twitter Kit's Result: the data a successful request gave. */
public class Result<T> {
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}

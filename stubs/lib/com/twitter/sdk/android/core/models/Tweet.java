package com.twitter.sdk.android.core.models;

/** Stand-in for Twitter Kit's Tweet model: a tweet as the API answers it, with its author's name. */
public class Tweet {
    public long id;
    public String text;
    public User user;

    public static class User {
        public String name;
    }
}

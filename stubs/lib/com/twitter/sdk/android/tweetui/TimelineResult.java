package com.twitter.sdk.android.tweetui;

import java.util.List;

/** Stand-in for Twitter Kit's TimelineResult: the items a timeline load gave. */
public class TimelineResult<T> {
    public final List<T> items;

    public TimelineResult(List<T> items) {
        this.items = items;
    }
}

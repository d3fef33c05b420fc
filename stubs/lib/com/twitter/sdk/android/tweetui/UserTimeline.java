package com.twitter.sdk.android.tweetui;

/** Stand-in for Twitter Kit's UserTimeline: the tweets of one screen name. */
public class UserTimeline extends Timeline {
    private final String screenName;
    private final int maxItemsPerRequest;

    private UserTimeline(String screenName, int maxItemsPerRequest) {
        this.screenName = screenName;
        this.maxItemsPerRequest = maxItemsPerRequest;
    }

    @Override
    String path() {
        return "1.1/statuses/user_timeline.json?screen_name=" + encode(screenName) + "&count=" + maxItemsPerRequest;
    }

    /**
     * Screen name and count only; Twitter Kit's builder also takes a user id and retweet switch.
     */
    public static class Builder {
        private String screenName;
        private int maxItemsPerRequest = 30;

        public Builder screenName(String screenName) {
            this.screenName = screenName;
            return this;
        }

        public Builder maxItemsPerRequest(int maxItemsPerRequest) {
            this.maxItemsPerRequest = maxItemsPerRequest;
            return this;
        }

        public UserTimeline build() {
            return new UserTimeline(screenName, maxItemsPerRequest);
        }
    }
}

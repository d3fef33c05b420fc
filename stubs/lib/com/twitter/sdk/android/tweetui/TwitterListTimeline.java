package com.twitter.sdk.android.tweetui;

/** Stand-in for Twitter Kit's TwitterListTimeline: the tweets of the members of a list. */
public class TwitterListTimeline extends Timeline {
    private final String slug;
    private final String ownerScreenName;

    private TwitterListTimeline(String slug, String ownerScreenName) {
        this.slug = slug;
        this.ownerScreenName = ownerScreenName;
    }

    @Override
    String path() {
        return "1.1/lists/statuses.json?slug=" + encode(slug) + "&owner_screen_name=" + encode(ownerScreenName);
    }

    /**
     * Slug and owner screen name only; Twitter Kit's builder also accepts a list id and count.
     */
    public static class Builder {
        private String slug;
        private String ownerScreenName;

        public Builder slugWithOwnerScreenName(String slug, String ownerScreenName) {
            this.slug = slug;
            this.ownerScreenName = ownerScreenName;
            return this;
        }

        public TwitterListTimeline build() {
            return new TwitterListTimeline(slug, ownerScreenName);
        }
    }
}

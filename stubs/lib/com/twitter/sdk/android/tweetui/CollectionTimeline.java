package com.twitter.sdk.android.tweetui;

/** Stand-in for Twitter Kit's CollectionTimeline: the tweets of a curated collection. */
public class CollectionTimeline extends Timeline {
    private final long id;

    private CollectionTimeline(long id) {
        this.id = id;
    }

    /**
     * Unlike Twitter Kit's builder, this one takes no maxItemsPerRequest, so no count is sent.
     */
    @Override
    String path() {
        return "1.1/collections/entries.json?id=" + id;
    }

    public static class Builder {
        private long id;

        public Builder id(long id) {
            this.id = id;
            return this;
        }

        public CollectionTimeline build() {
            return new CollectionTimeline(id);
        }
    }
}

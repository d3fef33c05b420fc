package com.twitter.sdk.android.tweetui;

/** Stand-in for Twitter Kit's SearchTimeline: the tweets whose text matches a query. */
public class SearchTimeline extends Timeline {
    private final String query;

    private SearchTimeline(String query) {
        this.query = query;
    }

    @Override
    String path() {
        return "1.1/search/tweets.json?q=" + encode(query);
    }

    /**
     * Query only; Twitter Kit's builder also takes language and count.
     */
    public static class Builder {
        private String query;

        public Builder query(String query) {
            this.query = query;
            return this;
        }

        public SearchTimeline build() {
            return new SearchTimeline(query);
        }
    }
}

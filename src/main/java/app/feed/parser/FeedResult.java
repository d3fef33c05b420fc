/*
 * Pairs a fetch status with the feed; XmlFeedFetcher returns a null feed with Failed.
 */
package app.feed.parser;

import com.appyet.data.Feed;

/** What a fetch of a feed gave. */
public class FeedResult {
    public enum Status { Success, Failed, NoChange }

    private final Status status;
    private final Feed feed;

    public FeedResult(Status status, Feed feed) {
        this.status = status;
        this.feed = feed;
    }

    public Status getStatus() {
        return status;
    }

    public Feed getFeed() {
        return feed;
    }
}

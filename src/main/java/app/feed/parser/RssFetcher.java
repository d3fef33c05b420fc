package app.feed.parser;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;

public class RssFetcher {
    private final ApplicationContext app;

    public RssFetcher(ApplicationContext app) {
        this.app = app;
    }

    public FeedResult fetch(Feed feed) {
        return new FeedResult(FeedResult.Status.Failed, null);
    }
}

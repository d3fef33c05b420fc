package app.feed.parser;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;

public class AtomFetcher {
    private final ApplicationContext app;

    public AtomFetcher(ApplicationContext app) {
        this.app = app;
    }

    public FeedResult fetch(Feed feed) {
        return new FeedResult(FeedResult.Status.Failed, null);
    }
}

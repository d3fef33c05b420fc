package com.appyet.manager;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import java.util.List;

/** Fetches the active feeds and stores their new items. */
public class SyncManager {
    private final ApplicationContext app;

    public SyncManager(ApplicationContext app) {
        this.app = app;
    }

    public int getSyncState() {
        return 0;
    }

    public void syncAll(boolean async) {
    }

    public void syncModule(long moduleId, boolean async) {
    }

    public void prepareFeedItem(Feed feed, FeedItem item) {
    }

    public void processFeedItems(List<FeedItem> items, boolean store) {
    }
}

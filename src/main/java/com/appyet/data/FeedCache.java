package com.appyet.data;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** The feeds that the article lists last loaded, by id, with their metadata entries. */
public class FeedCache {
    public List<Feed> feeds;
    public Hashtable<Long, Feed> feedsById = new Hashtable<>();
    public Hashtable<Long, MetadataModuleFeed> metadataFeedsById = new Hashtable<>();

    private final ApplicationContext app;

    public FeedCache(ApplicationContext app) {
        this.app = app;
    }

    /** Runs the query of the FeedQuery module's metadata entry; none gives no items. */
    public List<FeedItem> getQueryItems(Module module, long limit, long offset) {
        for (MetadataModuleFeedSql feedSql : app.metadata.MetadataModuleFeedSqls) {
            for (MetadataModule metadataModule : app.metadata.MetadataModules) {
                if (metadataModule.Id == feedSql.ModuleId && metadataModule.Guid.equals(module.getGuid())) {
                    return app.articleStore.getQueryItems(feedSql.Query, limit, offset);
                }
            }
        }
        return new ArrayList<>();
    }
}

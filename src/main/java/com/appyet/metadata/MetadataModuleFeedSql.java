package com.appyet.metadata;

/** The condition on the FeedItem table that lists a FeedQuery module's articles. */
public class MetadataModuleFeedSql {
    public long ModuleId;
    public String Query;
}

/*
 * Holds one feed's stored fields, as read by ArticleStore.getFeeds, together with the items a
 * fetch produced; the getters and setters share no other state.
 */
package com.appyet.data;

import java.util.List;

/** A feed of a module: a row of the Feed table, and the items a fetch read. */
public class Feed {
    /**
     * The FeedType column stores these by name() and reads them back with valueOf, so renaming a
     * constant makes rows written earlier fail to load.
     */
    public enum FeedTypeEnum { RSS, ATOM, RDF }

    private Long feedId;
    private Long moduleId;
    private String guid;
    private String title;
    private String link;
    private String imageLink;
    private FeedTypeEnum feedType;
    /**
     * This is not a column of the Feed table, and ArticleStore neither reads nor writes it.
     */
    private List<FeedItem> feedItems;

    public Long getFeedId() { return feedId; }
    public void setFeedId(Long feedId) { this.feedId = feedId; }
    public Long getModuleId() { return moduleId; }
    public void setModuleId(Long moduleId) { this.moduleId = moduleId; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getImageLink() { return imageLink; }
    public void setImageLink(String imageLink) { this.imageLink = imageLink; }
    public FeedTypeEnum getFeedType() { return feedType; }
    public void setFeedType(FeedTypeEnum feedType) { this.feedType = feedType; }
    public List<FeedItem> getFeedItems() { return feedItems; }
    public void setFeedItems(List<FeedItem> feedItems) { this.feedItems = feedItems; }
}

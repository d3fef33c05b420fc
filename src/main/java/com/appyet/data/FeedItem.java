/*
 * Models one article: the FeedItem columns that ArticleStore.readItems fills and addFeedItems
 * writes, plus fields kept only in memory for the list's flag, download and playback display.
 * compare and applyChange work on the same five stored fields, so a list can tell that a stored
 * copy changed and copy its state over.
 */
package com.appyet.data;

import android.net.Uri;

import com.appyet.context.ApplicationContext;

import java.util.Date;
import java.util.Objects;

/** An article: a row of the FeedItem table, with the list's download and playing state. */
public class FeedItem {
    /**
     * The flag is not stored in the table, and a new FeedItem starts as None.
     */
    public enum FlagEnum { None, New }

    private Long feedItemId;
    /**
     * readItems sets this from a lookup of all feeds, and it is null when the FeedId has no Feed
     * row; addFeedItems takes the feed id from its own argument instead.
     */
    private Feed feed;
    private String guid;
    private String title;
    private String link;
    private String description;
    private String imageLink;
    private Date pubDate;
    private String enclosureLink;
    private String enclosureType;
    private Integer enclosureDuration;
    private Integer enclosureCurrentPosition;
    private boolean isRead;
    private boolean isStar;
    private boolean isDeleted;
    private FlagEnum flag = FlagEnum.None;

    /** An ExoPlayer Download.STATE_* value; -2 until the tracker was asked, -1 when it knows none. */
    public int DownloadState = -2;
    public float PercentDownloaded;
    public boolean isPlaying;
    public int playState;

    public Long getFeedItemId() { return feedItemId; }
    public void setFeedItemId(Long feedItemId) { this.feedItemId = feedItemId; }
    public Feed getFeed() { return feed; }
    public void setFeed(Feed feed) { this.feed = feed; }
    /** The item's id within its feed (guid, else link), which keeps a sync from storing it twice. */
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getImageLink() { return imageLink; }
    public void setImageLink(String imageLink) { this.imageLink = imageLink; }
    public Date getPubDate() { return pubDate; }
    public void setPubDate(Date pubDate) { this.pubDate = pubDate; }
    public String getEnclosureLink() { return enclosureLink; }
    public void setEnclosureLink(String enclosureLink) { this.enclosureLink = enclosureLink; }
    public String getEnclosureType() { return enclosureType; }
    public void setEnclosureType(String enclosureType) { this.enclosureType = enclosureType; }
    /** Seconds. */
    public Integer getEnclosureDuration() { return enclosureDuration; }
    public void setEnclosureDuration(Integer enclosureDuration) { this.enclosureDuration = enclosureDuration; }
    /**
     * This is stored in EnclosureCurrentPosition through ArticleStore.setEnclosurePosition, and is
     * null when no position is stored.
     */
    public Integer getEnclosureCurrentPosition() { return enclosureCurrentPosition; }
    public void setEnclosureCurrentPosition(Integer enclosureCurrentPosition) { this.enclosureCurrentPosition = enclosureCurrentPosition; }
    public boolean getIsRead() { return isRead; }
    public void setIsRead(boolean isRead) { this.isRead = isRead; }
    public boolean getIsStar() { return isStar; }
    public void setIsStar(boolean isStar) { this.isStar = isStar; }
    public boolean getIsDeleted() { return isDeleted; }
    public void setIsDeleted(boolean isDeleted) { this.isDeleted = isDeleted; }
    public FlagEnum getFlag() { return flag; }
    public void setFlag(FlagEnum flag) { this.flag = flag; }

    public Uri getMediaUrl() {
        // Returns null when the article has no enclosure; otherwise the link is parsed as given.
        return enclosureLink == null ? null : Uri.parse(enclosureLink);
    }

    /** True when the stored state that the list shows is the same in both. */
    public boolean compare(FeedItem other, ApplicationContext app) {
        // It compares the same fields that applyChange copies, so right after a.applyChange(b),
        // a.compare(b, app) is true; Objects.equals counts two null titles or positions as equal.
        return isRead == other.isRead && isStar == other.isStar && isDeleted == other.isDeleted
                && Objects.equals(enclosureCurrentPosition, other.enclosureCurrentPosition)
                && Objects.equals(title, other.title);
    }

    /** Copies the stored state of a fresher copy of this item. */
    public void applyChange(FeedItem newer) {
        // The id, feed, links, dates and the in-memory download and playing fields keep their
        // current values.
        isRead = newer.isRead;
        isStar = newer.isStar;
        isDeleted = newer.isDeleted;
        enclosureCurrentPosition = newer.enclosureCurrentPosition;
        title = newer.title;
    }
}

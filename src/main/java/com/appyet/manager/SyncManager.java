/*
 * Syncs feeds. sync counts itself in running, picks either the feeds whose module appears in the
 * article store's module list or the feeds of one module, and runs syncFeed on each, on a new
 * thread or on the caller's. syncFeed fetches with the matching parser and, on success, passes the
 * items through prepareFeedItem and processFeedItems, which store them grouped by feed. When the
 * work ends, a refreshAction broadcast is posted to the main thread.
 */
package com.appyet.manager;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;

import app.feed.parser.AtomFetcher;
import app.feed.parser.FeedResult;
import app.feed.parser.RdfFetcher;
import app.feed.parser.RssFetcher;
import app.feed.util.AppLog;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Fetches the active feeds and stores their new items. */
public class SyncManager {
    /**
     * Captures the src of an img tag only when it is double-quoted; single-quoted or unquoted
     * sources do not match.
     */
    private static final Pattern IMAGE = Pattern.compile("<img[^>]+src=\"([^\"]+)\"");

    private final ApplicationContext app;
    /**
     * Counts syncs in progress, so overlapping syncAll and syncModule calls each add one.
     */
    private final AtomicInteger running = new AtomicInteger();

    public SyncManager(ApplicationContext app) {
        this.app = app;
    }

    /** How many syncs run; 0 when idle. */
    public int getSyncState() {
        return running.get();
    }

    public void syncAll(boolean async) {
        sync(null, async);
    }

    public void syncModule(long moduleId, boolean async) {
        sync(moduleId, async);
    }

    /** Syncs the feeds of the active modules, or of the one module, then tells the lists to reload. */
    private void sync(Long moduleId, boolean async) {
        // Incremented before any thread starts, so getSyncState is nonzero as soon as sync
        // returns, even for async work.
        running.incrementAndGet();
        Runnable work = () -> {
            try {
                // Module ids go into a set so each feed's check is a lookup rather than a scan.
                Set<Long> moduleIds = new HashSet<>();
                for (Module module : app.articleStore.getModules()) {
                    moduleIds.add(module.getModuleId());
                }
                for (Feed feed : app.articleStore.getFeeds()) {
                    // A null moduleId selects every feed whose module is listed; otherwise only
                    // that module's feeds are synced.
                    if (moduleId == null ? moduleIds.contains(feed.getModuleId()) : moduleId.equals(feed.getModuleId())) {
                        syncFeed(feed);
                    }
                }
            } catch (Exception e) {
                // An exception ends the remaining feeds of this run.
                AppLog.error(e);
            } finally {
                running.decrementAndGet();
            }
            // Posted after the counter drops, so receivers see the sync as finished. Going through
            // the main looper also covers the synchronous case.
            new Handler(Looper.getMainLooper()).post(() -> app.sendBroadcast(new Intent(app.refreshAction)));
        };
        if (async) {
            new Thread(work).start();
        } else {
            work.run();
        }
    }

    /** A feed of unknown type tries RSS, then Atom, then RDF; a known type uses its own fetcher. */
    private void syncFeed(Feed feed) {
        for (Feed.FeedTypeEnum type : Feed.FeedTypeEnum.values()) {
            // A feed with a type skips the other fetchers. A null type tries the enum values in
            // order and stops at the first success.
            if (feed.getFeedType() != null && feed.getFeedType() != type) {
                continue;
            }
            // Any type other than RSS and ATOM falls through to RdfFetcher.
            FeedResult result = type == Feed.FeedTypeEnum.RSS ? new RssFetcher(app).fetch(feed)
                    : type == Feed.FeedTypeEnum.ATOM ? new AtomFetcher(app).fetch(feed) : new RdfFetcher(app).fetch(feed);
            if (result.getStatus() == FeedResult.Status.Success) {
                // The type that worked is saved, so the next sync goes straight to it.
                feed.setFeedType(type);
                app.articleStore.updateFeed(feed);
                for (FeedItem item : feed.getFeedItems()) {
                    prepareFeedItem(feed, item);
                }
                processFeedItems(feed.getFeedItems(), true);
                return;
            }
        }
    }

    /** Links resolve against the feed's link; the guid defaults to the link and the date to now. */
    public void prepareFeedItem(Feed feed, FeedItem item) {
        item.setFeed(feed);
        item.setLink(resolve(feed, item.getLink()));
        item.setImageLink(resolve(feed, item.getImageLink()));
        item.setEnclosureLink(resolve(feed, item.getEnclosureLink()));
        // The guid falls back to the already resolved link, which may itself be null.
        if (item.getGuid() == null) {
            item.setGuid(item.getLink());
        }
        if (item.getPubDate() == null) {
            item.setPubDate(new Date());
        }
    }

    /** An item without an image takes its description's first one; store keeps the items of each feed. */
    public void processFeedItems(List<FeedItem> items, boolean store) {
        Map<Feed, List<FeedItem>> byFeed = new LinkedHashMap<>();
        for (FeedItem item : items) {
            if (item.getImageLink() == null && item.getDescription() != null) {
                Matcher m = IMAGE.matcher(item.getDescription());
                if (m.find()) {
                    item.setImageLink(resolve(item.getFeed(), m.group(1)));
                }
            }
            // Groups items by feed in first-seen order, so each feed's items are stored with a
            // single addFeedItems call.
            byFeed.computeIfAbsent(item.getFeed(), feed -> new ArrayList<>()).add(item);
        }
        if (store) {
            for (Map.Entry<Feed, List<FeedItem>> entry : byFeed.entrySet()) {
                app.articleStore.addFeedItems(entry.getKey(), entry.getValue());
            }
        }
    }

    private static String resolve(Feed feed, String link) {
        try {
            // A path such as /a.mp3 resolves against the host of the feed's link. A bad base or a
            // bad link returns the link unchanged.
            return link == null ? null : new URL(new URL(feed.getLink()), link).toString();
        } catch (Exception e) {
            return link;
        }
    }
}

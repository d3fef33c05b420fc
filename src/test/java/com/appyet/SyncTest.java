/*
 * Tests feed syncing and feed preview against the feeds served at localhost:18181. It covers
 * pull-to-refresh on one module, a full sync started from the all-articles list, preview of RSS,
 * Atom, RDF and a non-feed page, no duplicates on a second sync, and stored media enclosures. Most
 * tests first wait for sync state 0, so the initial sync is over before they change the article
 * store.
 */
package com.appyet;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.appyet.activity.MainActivity;
import com.appyet.data.FeedItem;
import com.health.tv.malayalam.R;

import app.feed.list.FeedArticleListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class SyncTest extends AppTestBase {
    private void synced() {
        // Sync state 0 is taken as no sync running.
        waitFor(() -> app.getSyncState() == 0);
    }

    private static List<String> titles(FeedArticleListFragment list) {
        // Skips null items. Gives an empty list while the adapter is still null, so a wait on the
        // titles keeps polling instead of throwing.
        List<String> titles = new ArrayList<>();
        if (list.adapter != null) {
            for (FeedItem item : list.adapter.getItems()) {
                if (item != null) {
                    titles.add(item.getTitle());
                }
            }
        }
        return titles;
    }

    private FeedArticleListFragment preview(String file) {
        // Replaces activity with a fresh MainActivity opened by a VIEW intent for the feed URL, so
        // content() then returns this new activity's list.
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:18181/feeds/" + file))).setup().get();
        return content();
    }

    @Test
    public void pullToRefreshSyncsTheModule() {
        synced();
        // Only the refresh can bring module 1's items back.
        app.articleStore.getWritableDatabase().delete("FeedItem", "FeedId = 1", null);
        FeedArticleListFragment list = content();
        list.onRefresh();
        waitFor(() -> titles(list).contains("Health tip 36"));
    }

    @Test
    public void refreshOnAllArticlesStartsAFullSync() {
        synced();
        // With every item deleted, the titles from the three feeds can come only from the full
        // sync.
        app.articleStore.getWritableDatabase().delete("FeedItem", null, null);
        openDrawer("All articles");
        FeedArticleListFragment list = content();
        list.onRefresh();
        // Checked right after onRefresh, before any items arrive.
        assertEquals(app.getString(R.string.sync_started), ShadowToast.getTextOfLatestToast());
        waitFor(() -> titles(list).containsAll(List.of("Health tip 36", "Wellness post 10", "Clinic note 8")));
    }

    @Test
    public void previewListsTheItemsOfRssAtomAndRdf() {
        FeedArticleListFragment rss = preview("rss.xml");
        // The expected item counts of the three served files: 36, 10 and 8.
        waitFor(() -> titles(rss).size() == 36);
        FeedArticleListFragment atom = preview("atom.xml");
        waitFor(() -> titles(atom).size() == 10);
        FeedArticleListFragment rdf = preview("rdf.xml");
        waitFor(() -> titles(rdf).size() == 8);
    }

    @Test
    public void previewOfAPageThatIsNoFeedShowsTheEmptyList() {
        FeedArticleListFragment list = preview("page.html");
        // A set adapter and a null loadTask together mean the load has finished.
        waitFor(() -> list.adapter != null && list.loadTask == null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void aSecondSyncStoresNoDuplicates() {
        synced();
        // Runs a whole second sync over data already stored.
        app.syncManager.syncAll(false);
        // The limit of 100 is above 54, so the count is not capped and a duplicate would raise it.
        assertEquals(54, app.articleStore.getModuleItems(1, 100, 0).size());
    }

    @Test
    public void mediaItemsGetAbsoluteEnclosuresAndDurations() {
        synced();
        List<FeedItem> items = app.articleStore.getModuleItems(2, 10, 0);
        // The second item's enclosure must be stored as an absolute URL under the feeds folder.
        assertEquals("http://localhost:18181/feeds/yoga.mp4", items.get(1).getEnclosureLink());
        assertEquals(List.of(95, 3900, 750), List.of(items.get(0).getEnclosureDuration(),
                items.get(1).getEnclosureDuration(), items.get(2).getEnclosureDuration()));
    }
}

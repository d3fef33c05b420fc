package com.appyet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.health.tv.malayalam.R;

import app.feed.list.FeedArticleListFragment;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FeedListTest extends AppTestBase {
    void seed() {
        for (Feed feed : app.articleStore.getFeeds()) {
            List<FeedItem> items = new ArrayList<>();
            for (int i = 0; i < 25; i++) {
                FeedItem it = new FeedItem();
                it.setGuid("g" + i); it.setTitle(feed.getTitle() + " item " + i); it.setLink("http://localhost/" + feed.getFeedId() + "/" + i);
                it.setPubDate(new Date(1700000000000L + i * 60000L + feed.getFeedId()));
                if (feed.getFeedId() == 4) it.setEnclosureLink("http://localhost:18181/media/e" + i + ".mp3");
                items.add(it);
            }
            app.articleStore.addFeedItems(feed, items);
        }
    }

    private FeedArticleListFragment list(String drawerEntry) {
        seed();
        openDrawer(drawerEntry);
        FeedArticleListFragment list = content();
        waitFor(() -> list.loadTask == null && list.adapter != null && list.adapter.getItemCount() > 1);
        return list;
    }

    private RecyclerView recycler() {
        return activity.findViewById(R.id.feeditem_recycler);
    }

    private View row(int position) {
        recycler().scrollToPosition(position);
        idle();
        return recycler().findViewHolderForAdapterPosition(position).itemView;
    }

    private FeedItem stored(FeedItem item) {
        return app.articleStore.refreshItems(java.util.Collections.singletonList(item)).get(0);
    }

    /** Taps the row of the shown bottom-sheet menu with that title. */
    private void sheet(int position, String title) {
        row(position).performLongClick();
        idle();
        ViewGroup menu = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.design_bottom_sheet)).getChildAt(0);
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (((TextView) menu.getChildAt(i)).getText().toString().equals(title)) {
                menu.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    private void menu(FeedArticleListFragment list, int id) {
        list.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    private void await(FeedArticleListFragment list) {
        waitFor(() -> list.loadTask == null && list.pendingRefreshes == 0);
    }

    @Test
    public void listsEachModuleTypeWithAdSlots() {
        List<FeedItem> news = list("Health News").adapter.getItems();
        assertEquals(50 + 5 + 1, news.size());
        assertNull(news.get(0));
        assertNull(news.get(2));
        assertNotNull(news.get(3));
        assertEquals(25 + 2 + 1, list("Videos").adapter.getItemCount());
        assertEquals(50 + 5 + 1, list("Top Stories").adapter.getItemCount());
        assertEquals(25 + 3 + 1, list("Podcasts").adapter.getItemCount());
        assertEquals(50 + 5 + 1, list("All articles").adapter.getItemCount());
    }

    @Test
    public void scrollingToTheEndLoadsMore() {
        FeedArticleListFragment list = list("Health News");
        recycler().scrollToPosition(55);
        waitFor(() -> list.adapter.getItemCount() > 56);
        assertEquals(75 + 2 + 6 + 1, list.adapter.getItemCount());
    }

    @Test
    public void openingAnArticleViewsItsLink() {
        FeedArticleListFragment list = list("Health News");
        row(3).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(list.adapter.getItem(3).getLink(), intent.getDataString());
    }

    @Test
    public void bottomSheetTogglesStarAndRead() {
        FeedArticleListFragment list = list("Health News");
        FeedItem item = list.adapter.getItem(3);
        sheet(3, "Star / unstar");
        await(list);
        assertTrue(stored(item).getIsStar());
        sheet(3, "Read / unread");
        await(list);
        assertTrue(stored(item).getIsRead());
    }

    @Test
    public void contextMenuTogglesStarReadAndPlayed() {
        FeedArticleListFragment list = list("Videos");
        FeedItem item = list.adapter.getItem(2);
        contextMenu(2, "Star / unstar");
        contextMenu(2, "Read / unread");
        contextMenu(2, "Played / not played");
        await(list);
        FeedItem stored = stored(item);
        assertTrue(stored.getIsStar());
        assertTrue(stored.getIsRead());
        assertEquals(1, (int) stored.getEnclosureCurrentPosition());
    }

    private void contextMenu(int position, String title) {
        row(position).showContextMenu();
        idle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            if (dialog.getListView().getItemAtPosition(i).toString().equals(title)) {
                shadowOf(dialog).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + title);
    }
}

/*
 * Exercises the article list fragment on each feed module against the stub feed server. It covers
 * row counts with ad slots, paging, opening, star/read/played toggles from the bottom sheet and
 * the context menu, delete with undo, toolbar menu actions, layout and sort choices, search and
 * suggestions, the download-progress poll, toolbar hiding on scroll, and rotation. Most tests open
 * a drawer entry with list(), act through the real views or onOptionsItemSelected, then wait on
 * the looper until the list or the article store shows the change. stored() re-reads an item from
 * the store, so assertions see what was saved and not the adapter's copy.
 */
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.health.tv.malayalam.R;

import app.feed.list.FeedArticleListFragment;
import app.feed.list.adapter.FeedItemAdapter;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FeedListTest extends AppTestBase {
    private FeedArticleListFragment list(String drawerEntry) {
        openDrawer(drawerEntry);
        FeedArticleListFragment list = content();
        // Done when no load is running and the adapter holds more than its leading slot at
        // position 0.
        waitFor(() -> list.loadTask == null && list.adapter != null && list.adapter.getItemCount() > 1);
        return list;
    }

    private RecyclerView recycler() {
        return activity.findViewById(R.id.feeditem_recycler);
    }

    private View row(int position) {
        // The row must be scrolled into view and laid out; otherwise no view holder exists for it.
        recycler().scrollToPosition(position);
        idle();
        return recycler().findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * refreshItems re-reads the item from the store; the single result is the fresh copy.
     */
    private FeedItem stored(FeedItem item) {
        return app.articleStore.refreshItems(java.util.Collections.singletonList(item)).get(0);
    }

    /** Taps the row of the shown bottom-sheet menu with that title. */
    private void sheet(int position, String title) {
        row(position).performLongClick();
        idle();
        // The sheet's first child holds the entries, each a TextView matched by its text.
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
        // The menu action runs straight through the fragment's handler, with no toolbar tap.
        list.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    private void await(FeedArticleListFragment list) {
        // Waits until no load is running and no refresh is pending.
        waitFor(() -> list.loadTask == null && list.pendingRefreshes == 0);
    }

    @Test
    public void listsEachModuleTypeWithAdSlots() {
        List<FeedItem> news = list("Health News").adapter.getItems();
        // Counts are items plus ad slots plus one leading slot: 50 + 5 + 1 = 56 for Health News.
        // Positions 0 and 2 are null slots, and 3 holds an article.
        assertEquals(50 + 5 + 1, news.size());
        assertNull(news.get(0));
        assertNull(news.get(2));
        assertNotNull(news.get(3));
        // 3 + 1 + 1: three videos, one ad slot and the leading slot.
        assertEquals(3 + 1 + 1, list("Videos").adapter.getItemCount());
        assertEquals(44 + 5 + 1, list("Top Stories").adapter.getItemCount());
        assertEquals(3 + 1 + 1, list("Podcasts").adapter.getItemCount());
        assertEquals(50 + 5 + 1, list("All articles").adapter.getItemCount());
    }

    @Test
    public void scrollingToTheEndLoadsMore() {
        FeedArticleListFragment list = list("Health News");
        // Position 55 is the last of 56 rows; reaching it loads the next page.
        recycler().scrollToPosition(55);
        waitFor(() -> list.adapter.getItemCount() > 56);
        // The count grows to 54 + 5 + 1 + 1 = 61.
        assertEquals(54 + 5 + 1 + 1, list.adapter.getItemCount());
    }

    @Test
    public void openingAnArticleViewsItsLink() {
        FeedArticleListFragment list = list("Health News");
        row(3).performClick();
        // The tap starts an ACTION_VIEW intent whose data is the article's link.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(list.adapter.getItem(3).getLink(), intent.getDataString());
    }

    @Test
    public void bottomSheetTogglesStarReadAndPlayed() {
        FeedArticleListFragment list = list("Videos");
        FeedItem item = list.adapter.getItem(1);
        sheet(1, "Star / unstar");
        sheet(1, "Read / unread");
        sheet(1, "Played / not played");
        await(list);
        FeedItem stored = stored(item);
        assertTrue(stored.getIsStar());
        assertTrue(stored.getIsRead());
        // Played sets the playback position to the full duration.
        assertEquals(stored.getEnclosureDuration(), stored.getEnclosureCurrentPosition());
    }

    @Test
    public void contextMenuTogglesStarReadAndPlayed() {
        FeedArticleListFragment list = list("Videos");
        FeedItem item = list.adapter.getItem(2);
        // The same toggles as the bottom-sheet test, taken through the row's long-press context
        // menu on row 2.
        contextMenu(2, "Star / unstar");
        contextMenu(2, "Read / unread");
        contextMenu(2, "Played / not played");
        await(list);
        FeedItem stored = stored(item);
        assertTrue(stored.getIsStar());
        assertTrue(stored.getIsRead());
        assertEquals(stored.getEnclosureDuration(), stored.getEnclosureCurrentPosition());
    }

    private void contextMenu(int position, String title) {
        row(position).showContextMenu();
        idle();
        // The context menu shows as a list dialog; its entry is picked by title.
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

    private void undo() {
        // The undo snackbar appears after the delete, so the test waits for its action view before
        // tapping it.
        waitFor(() -> activity.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
    }

    private void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        idle();
    }

    /**
     * Item ids in list order, skipping null slots, so lists taken before and after an action
     * compare by value.
     */
    private List<Long> ids(FeedArticleListFragment list) {
        List<Long> ids = new ArrayList<>();
        for (FeedItem item : list.adapter.getItems()) {
            if (item != null) ids.add(item.getFeedItemId());
        }
        return ids;
    }

    @Test
    public void deletingAnItemCanBeUndone() {
        FeedArticleListFragment list = list("Health News");
        FeedItem item = list.adapter.getItem(3);
        sheet(3, "Delete");
        await(list);
        // The item is gone from the list and flagged deleted in the store, not removed from it.
        assertFalse(list.adapter.getItems().contains(item));
        assertTrue(stored(item).getIsDeleted());
        undo();
        waitFor(() -> ids(list).contains(item.getFeedItemId()));
        assertFalse(stored(item).getIsDeleted());
    }

    @Test
    public void deleteAllKeepsStarredAndUndeletableAndCanBeUndone() {
        FeedArticleListFragment list = list("Health News");
        FeedItem starred = list.adapter.getItem(3);
        sheet(3, "Star / unstar");
        await(list);
        // A snapshot of the ids, so undo can be checked to restore the same list in the same
        // order.
        List<Long> before = ids(list);
        menu(list, R.id.menu_delete_all);
        confirm();
        waitFor(() -> ids(list).size() < before.size());
        for (FeedItem item : list.adapter.getItems()) {
            // Only null slots, starred items and items of feed 3 may remain; the test treats feed
            // 3's items as ones delete-all keeps.
            assertTrue(item == null || item == starred || item.getIsStar() || item.getFeed().getFeedId() == 3);
        }
        undo();
        waitFor(() -> ids(list).equals(before));
    }

    @Test
    public void deleteAllReadDeletesOnlyReadItems() {
        FeedArticleListFragment list = list("Health News");
        FeedItem read = list.adapter.getItem(3);
        sheet(3, "Read / unread");
        await(list);
        List<Long> unread = ids(list);
        // The id is boxed to a Long, so this removes that value, not the element at an index.
        unread.remove(read.getFeedItemId());
        menu(list, R.id.menu_deleteallread);
        confirm();
        waitFor(() -> !ids(list).contains(read.getFeedItemId()));
        assertTrue(ids(list).containsAll(unread));
        undo();
        waitFor(() -> ids(list).contains(read.getFeedItemId()));
    }

    @Test
    public void markAllReadAsksFirstWhenThePreferenceSaysSo() {
        FeedArticleListFragment list = list("Health News");
        // With the confirmation preference at its default, a dialog asks first; its positive
        // button goes ahead.
        menu(list, R.id.menu_mark_all_read);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.adapter.getItem(1).getIsRead());
        // Module 1 is Health News here; no unread articles remain.
        assertEquals(0, app.articleStore.getUnreadCount(1));
    }

    @Test
    public void markAllReadWithoutConfirmationOnAllArticles() {
        // commit writes synchronously, so the list opened next already reads the preference as
        // false.
        app.getSharedPreferences("settings", 0).edit().putBoolean("ConfirmMarkAllRead", false).commit();
        FeedArticleListFragment list = list("All articles");
        menu(list, R.id.menu_mark_all_read);
        waitFor(() -> list.adapter.getItem(1).getIsRead());
        // Row 50 is read too, not just the first.
        assertTrue(list.adapter.getItem(50).getIsRead());
    }

    @Test
    public void markAllReadOnAFeedGroupMarksItsFeedsArticles() {
        app.getSharedPreferences("settings", 0).edit().putBoolean("ConfirmMarkAllRead", false).commit();
        FeedArticleListFragment list = list("Top Stories");
        menu(list, R.id.menu_mark_all_read);
        // Top Stories is a feed group; every article it shows, null slots aside, ends up read.
        waitFor(() -> list.adapter.getItems().stream().allMatch(item -> item == null || item.getIsRead()));
    }

    @Test
    public void sortOrderOldestFirst() {
        FeedArticleListFragment list = list("Health News");
        Date newest = list.adapter.getItem(1).getPubDate();
        menu(list, R.id.menu_sortby);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the second sort option, which the test expects to give oldest first and store sort
        // order 1.
        dialog.getListView().performItemClick(null, 1, 1);
        // The adapter is checked for null on each poll while the list reloads in the new order.
        waitFor(() -> list.adapter != null && list.adapter.getItemCount() > 1 && list.adapter.getItem(1).getPubDate().before(newest));
        assertEquals(1, app.preferences.getArticleSortOrder());
    }

    @Test
    public void hideReadThenShowRead() {
        FeedArticleListFragment list = list("Health News");
        FeedItem read = list.adapter.getItem(3);
        sheet(3, "Read / unread");
        await(list);
        menu(list, R.id.menu_hide_read);
        waitFor(() -> !ids(list).contains(read.getFeedItemId()));
        menu(list, R.id.menu_show_read);
        waitFor(() -> ids(list).contains(read.getFeedItemId()));
    }

    @Test
    public void unsubscribeDropsTheModule() {
        FeedArticleListFragment list = list("Videos");
        menu(list, R.id.menu_unsubscribe);
        confirm();
        waitFor(() -> !app.articleStore.getModule(2).getIsActive());
        assertEquals(0, app.articleStore.getModuleItems(2, 100, 0).size());
    }

    @Test
    public void layoutPickerChangesTheLayout() {
        FeedArticleListFragment list = list("Health News");
        menu(list, R.id.menu_layout);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the third layout option, which the test expects to be GRID.
        dialog.getListView().performItemClick(null, 2, 2);
        idle();
        assertEquals("GRID", app.articleStore.getModule(1).getLayout());
        assertEquals(3, ((GridLayoutManager) recycler().getLayoutManager()).getSpanCount());
        // The grid has one ad slot fewer, giving 50 + 4 + 1 = 55 rows, with 3 spans.
        assertEquals(50 + 4 + 1, list.adapter.getItemCount());
    }

    @Test
    public void aRowBoundWhilePausedShowsNoEmptyImage() {
        FeedArticleListFragment list = list("Health News");
        controller.pause();
        // The holder is created and bound by hand while the fragment is paused; item 5 has no
        // image link, so its image view must be GONE.
        RecyclerView.ViewHolder holder = list.adapter.createViewHolder(recycler(), list.adapter.getItemViewType(5));
        list.adapter.bindViewHolder((FeedItemAdapter.ViewHolder) holder, 5);
        assertNull(list.adapter.getItem(5).getImageLink());
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.feeditem_image).getVisibility());
    }

    @Test
    public void theDownloadProgressPollStopsWhilePaused() {
        FeedArticleListFragment list = list("Health News");
        controller.pause();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        // After three seconds paused, the poll is queued on neither the view's handler nor
        // delayHandler; three seconds after resume it is queued on delayHandler again.
        assertFalse(list.getView().getHandler().hasCallbacks(list.progressRunnable));
        assertFalse(list.delayHandler.hasCallbacks(list.progressRunnable));
        controller.resume();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertTrue(list.delayHandler.hasCallbacks(list.progressRunnable));
    }

    @Test
    public void searchSubmitAndSuggestionOpenTheSearchList() {
        FeedArticleListFragment list = list("Health News");
        // Submitting the query swaps in a new list fragment for the search.
        list.searchView.setQuery("tip 7", true);
        idle();
        FeedArticleListFragment search = content();
        assertNotEquals(list, search);
        waitFor(() -> search.adapter != null && search.adapter.getItemCount() > 1);
        for (FeedItem item : search.adapter.getItems()) {
            assertTrue(item == null || item.getTitle().contains("tip 7"));
        }
        // The submitted query is saved as a suggestion; the provider must return exactly one row
        // for "tip".
        waitFor(() -> {
            try (android.database.Cursor saved = suggestions()) {
                return saved.getCount() == 1;
            }
        });
        // Robolectric's SearchManager gives no searchable info, so the test hands the field the provider's suggestions.
        search.searchView.setSuggestionsAdapter(new androidx.cursoradapter.widget.SimpleCursorAdapter(app, android.R.layout.simple_list_item_1,
                suggestions(), new String[]{android.app.SearchManager.SUGGEST_COLUMN_TEXT_1}, new int[]{android.R.id.text1}, 0));
        // Tapping the first suggestion opens a list whose SearchTerm argument is that query.
        search.onSuggestionClick(0);
        idle();
        FeedArticleListFragment again = content();
        assertEquals("tip 7", again.getArguments().getString("SearchTerm"));
    }

    private android.database.Cursor suggestions() {
        // Queries the suggestion provider's path, passing "tip" as the selection argument.
        return app.getContentResolver().query(android.net.Uri.parse("content://com.health.tv.malayalam.suggestion.provider/search_suggest_query"),
                null, " ?", new String[]{"tip"}, null);
    }

    @Test
    public void goToChannelOpensTheItemsModule() {
        list("Top Stories");
        sheet(3, "Go to channel");
        // Go to channel opens the item's own module, the one with id 1.
        waitFor(() -> content().getArguments().getLong("ModuleId") == 1);
        assertEquals("Feed", content().getArguments().getString("DisplayType"));
        FeedArticleListFragment news = content();
        waitFor(() -> news.adapter != null && news.adapter.getItemCount() > 30);
        // Laying out row 30 of Health News fills the recycler with its rows before the back stack
        // returns to Top Stories.
        row(30);
        activity.getSupportFragmentManager().popBackStack();
        idle();
        // Top Stories' rows are cards (or placeholders), none the list rows of Health News.
        for (int i = 0; i < recycler().getChildCount(); i++) {
            assertFalse(recycler().getChildAt(i) instanceof LinearLayout);
        }
    }

    @Test
    public void refreshBroadcastReloadsTheList() {
        FeedArticleListFragment list = list("Health News");
        FeedItem item = list.adapter.getItem(3);
        // The star is set in the store directly, so only the broadcast's reload can make the row
        // show it.
        app.articleStore.setItemStar(item.getFeedItemId(), true);
        app.sendBroadcast(new Intent(app.refreshAction));
        waitFor(() -> list.adapter.getItem(3).getIsStar());
    }

    @Test
    public void scrollingUpHidesTheToolbarAndDownShowsIt() {
        list("Health News");
        // Going from 300 to 100 moves the finger 200 px up, pushing the content up; going from 100
        // to 300 moves it back down.
        swipe(300, 100);
        assertFalse(activity.isToolbarShown());
        swipe(100, 300);
        assertTrue(activity.isToolbarShown());
    }

    private void swipe(float fromY, float toY) {
        // One gesture: down, move and up share down time t, 10 ms apart, at a fixed x of 100.
        long t = android.os.SystemClock.uptimeMillis();
        recycler().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        recycler().dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, toY, 0));
        recycler().dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, toY, 0));
        idle();
    }

    @Test
    public void rotationLaysTheListOutAgain() {
        FeedArticleListFragment list = list("Health News");
        RecyclerView.LayoutManager before = recycler().getLayoutManager();
        // Adds the landscape qualifier and pushes the new configuration through the activity, as a
        // rotation would.
        org.robolectric.RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(app.getResources().getConfiguration());
        idle();
        // A new layout manager shows the list was laid out again; rows and paging stay as in
        // portrait, with 56 rows and then 61 after reaching the end.
        assertNotEquals(before, recycler().getLayoutManager());
        assertEquals(android.content.res.Configuration.ORIENTATION_LANDSCAPE, list.orientation);
        assertEquals(50 + 5 + 1, list.adapter.getItemCount());
        recycler().scrollToPosition(55);
        waitFor(() -> list.adapter.getItemCount() > 56);
        assertEquals(54 + 5 + 1 + 1, list.adapter.getItemCount());
    }
}

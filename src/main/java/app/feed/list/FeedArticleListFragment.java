/*
 * Shows a scrolling list of feed articles for one source picked by the fragment arguments: a
 * module, a feed group, a saved query, a search, the downloads, media, all articles, or a live
 * preview of a feed link. It lets the user star, mark read, mark played, delete, download and open
 * those articles. ReloadTask rebuilds the lookup tables shared through app.feedCache and loads the
 * first page. applyLayout turns the module's layout name into an adapter and a GridLayoutManager,
 * and LoadMoreTask appends 50-row pages whenever the EndlessScrollListener asks for more. Each row
 * action runs as a BackgroundTask that writes through app.articleStore and then updates the
 * adapter, while showRefreshAfterDelay and resetRefreshCounter drive the swipe spinner. onResume
 * and onPause pair up the download receiver, the bottom-sheet callback and the once-a-second
 * download progress poll.
 */
package app.feed.list;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.fragment.app.FragmentTransaction;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.health.tv.malayalam.R;

import app.feed.common.BackgroundTask;
import app.feed.common.MenuUtils;
import app.feed.common.TitleUtils;
import app.feed.core.ListTypes.DisplayType;
import app.feed.core.ListTypes.ViewType;
import app.feed.data.ScreenHelper;
import app.feed.dialog.AppBottomSheetDialog;
import app.feed.dialog.ArticleHost;
import app.feed.list.adapter.FeedItemAdapter;
import app.feed.model.FeedGroupData;
import app.feed.parser.AtomFetcher;
import app.feed.parser.FeedResult;
import app.feed.parser.RdfFetcher;
import app.feed.parser.RssFetcher;
import app.feed.receiver.DownloadReceiver;
import app.feed.receiver.RefreshListener;
import app.feed.util.AppLog;
import app.core.util.ColorUtils;
import app.feed.util.DisplayUtils;

import bottomsheet.MenuSheetView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The fragment is its own listener for search, swipe-to-refresh, scroll callbacks and the layout
 * picker, so all of that input comes back into this class.
 */
public class FeedArticleListFragment extends Fragment
        implements RefreshListener, SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener,
        ObservableScrollViewCallbacks, ArticleHost, SpeedDialogFragment.Listener {
    public static final Uri pixelUri = Uri.parse("assets://html/pixel.webp");

    /**
     * Bound to the looper of the thread that constructs the fragment. onRefresh uses it to drop
     * the spinner one second after a pull, whatever the task counter says.
     */
    public final Handler handler = new Handler();
    /**
     * Set in onAttach from the host activity. openArticle hands it the adapter's whole list,
     * including its null entries.
     */
    public ArticleOpenListener listener;
    /**
     * Stays null when the arguments carry no ModuleId. When it is null, module is null after a
     * reload, the layout menu entry is hidden, and a new search is started without a module.
     */
    public Long moduleId = null;

    public MenuItem searchMenuItem = null;
    /**
     * reloadItems, refreshItemStates and onLoadMore test these fields so that at most one task of
     * each kind runs at a time.
     */
    public ReloadTask loadTask;
    public UpdateItemsTask updateTask;
    public LoadMoreTask loadMoreTask = null;
    public FeedItemAdapter adapter;
    /**
     * Rebuilt by ReloadTask and also published as app.feedCache.feedsById. OpenChannelTask and the
     * adapters read it to find an item's feed.
     */
    public Hashtable<Long, Feed> feedsById;
    public Hashtable<Long, com.appyet.data.Module> modulesById;
    /**
     * ReloadTask resolves this from modulesById using moduleId. For a preview it is a fresh, empty
     * Module. Its layout string chooses the branch in applyLayout and insertAdSlots.
     */
    public com.appyet.data.Module module;
    public ApplicationContext app;
    public TextView emptyView;
    public ObservableRecyclerView recyclerView;
    public MultiSwipeRefreshLayout swipeRefresh;
    /**
     * Saved in onSaveInstanceState and read back in onActivityCreated. No other use is shown here.
     */
    public boolean pauseOnScroll = false;
    public boolean pauseOnFling = true;
    public EndlessScrollListener scrollListener;
    /**
     * Counts the tasks that have called showRefreshAfterDelay. resetRefreshCounter sets it back to
     * zero, so any one finishing task clears it for all of them.
     */
    public int pendingRefreshes = 0;
    public SearchView searchView;
    /**
     * After a reload this holds the number of real articles, counted before any null slots are
     * added. After a load-more it holds adapter.getItemCount(), which does include those null
     * slots.
     */
    public int loadedCount = 0;
    /**
     * Holds -1 until onActivityCreated reads the current orientation. onConfigurationChanged and
     * onResume compare against it to spot a rotation.
     */
    public int orientation = -1;
    /**
     * Set once in onCreate. sidePadding feeds the column-count thresholds in applyLayout and
     * insertAdSlots.
     */
    public int sidePadding;
    public int gap;
    public int tileSize;
    public String searchTerm;
    public MainActivity mainActivity;
    public TextView appBarSearchView;
    public AppBarLayout appBarLayout;
    public TabLayout tabLayout;
    public RelativeLayout tabFrame;
    public DisplayType displayType;
    /**
     * Only an explicit HideTabStrip argument can turn this off. While it is true,
     * onActivityCreated hides the activity's tab strip.
     */
    public boolean hideTabStrip = true;
    public DownloadReceiver receiver;
    /**
     * Paging state. pageIndex counts the load-more pages since the last reload. pageSize is the
     * number of rows the reload fetched, and so the offset where paging starts. endReached stops
     * further page queries.
     */
    public int pageIndex = 0;
    public long pageSize;
    public boolean endReached = true;
    /**
     * A saved layout-manager state. applyLayout restores it into the next manager it builds, then
     * clears it so it is used only once.
     */
    public Parcelable listState;
    /**
     * Set by onPause. onResume then refreshes item states from the store, since rows may have
     * changed while the fragment was not showing.
     */
    public boolean paused = false;
    /**
     * The id of the article to scroll back to. onConfigurationChanged sets it, and
     * restoreScrollPosition consumes it and always clears it.
     */
    public Long visibleFeedItemId;
    /**
     * Only progressRunnable is posted here. That lets onPause cancel the poll with
     * removeCallbacksAndMessages(null) without touching handler.
     */
    public Handler delayHandler = new Handler();
    /**
     * Each run calls updateDownloadProgress, which posts this same runnable again while the view
     * exists.
     */
    public final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateDownloadProgress();
        }
    };
    /**
     * Filled from the Preview arguments. ReloadTask fetches previewLink, and updateTitle shows
     * previewTitle.
     */
    public String previewLink;
    public String previewTitle;
    public List<String> previewImages;


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The host activity implements this. It receives the list together with the current paging
     * state and the tapped index.
     */
    public interface ArticleOpenListener {
        void onArticleSelected(List<FeedItem> items, com.appyet.data.Module module, DisplayType displayType, String searchTerm, int pageIndex, boolean endReached, int index, Long moduleId);
    }

    /**
     * Appends the next page when the scroll listener reaches the end. The query runs in the
     * background and the rows are added on the UI thread.
     */
    public class LoadMoreTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {

            try {
                // This increments before any check, so the first load-more after a reload
                // (pageIndex 0) uses pageIndex 1 and the offset pageSize.
                pageIndex++;

                if (adapter != null && !endReached) {

                    switch (displayType) {
                        case Media:
                        case Module:
                            // The offset is pageSize + (pageIndex - 1) * 50. With pageSize 50, the
                            // first page loads rows 50..99 and the second loads rows 100..149.
                            // With pageSize 120, the pages start at 120, then 170.
                            items = app.articleStore.getModuleItems(moduleId, 50, pageSize + ((pageIndex - 1) * 50L));
                            break;
                        case FeedGroup:
                            // The group's feed ids come from the module's JSON through Gson. If
                            // that JSON has no ids, items stays null and onPostExecute marks the
                            // end.
                            FeedGroupData feedGroupData = new com.google.gson.Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                            if (feedGroupData != null) {
                                List<Long> feedIds = feedGroupData.feedIds;
                                if (feedIds != null && feedIds.size() > 0) {
                                    items = app.articleStore.getFeedGroupItems(feedGroupData, 50, pageSize + ((pageIndex - 1) * 50L));
                                }
                            }
                            break;
                        case All:
                            items = app.articleStore.getAllItems(50, pageSize + ((pageIndex - 1) * 50L));
                            break;
                        case Search:
                            items = app.articleStore.searchItems(searchTerm, 50, pageSize + ((pageIndex - 1) * 50L));
                            break;
                        case FeedQuery:
                            items = app.feedCache.getQueryItems(module, 50, pageSize + ((pageIndex - 1) * 50L));
                            break;
                        case Download:
                            // Lists only items with an enclosure that are not deleted and whose
                            // ids match downloads known to the tracker. collectDownloadIds gives
                            // those ids.
                            items = app.articleStore.getItemsWhere("EnclosureLink is not null AND IsDeleted = 0", collectDownloadIds(), 50, pageSize + ((pageIndex - 1) * 50L));
                            break;
                        default:
                            break;
                    }
                }
                // With addToEnd true, the slot spacing carries on from where the adapter's current
                // list leaves off, instead of starting fresh at the head of the page.
                if (!app.adsDisabled) {
                    insertAdSlots(items, false, true);
                }
            } catch (Exception e) {
                AppLog.error(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                // A page that finishes after the fragment has left its activity is dropped without
                // touching the adapter.
                if (!FeedArticleListFragment.this.isAdded()) {
                    return;
                }

                // A null or empty page means the store has nothing past this offset, so paging
                // stops.
                if (items == null || items.size() == 0) {
                    endReached = true;
                    return;
                }

                adapter.addItems(items);
                loadedCount = adapter.getItemCount();
                // A short page is taken as the last one. The size includes any null slots added
                // above. For example, 46 articles plus 4 slots give 50, and paging goes on.
                if (items.size() < 50) {
                    endReached = true;
                }
            } catch (Exception e) {
                AppLog.error(e);
            }
        }
    }

    /**
     * A long press opens the bottom-sheet item menu. It always reports the event as consumed.
     */
    private boolean onItemLongClick(RecyclerView parent, int position, View view) {
        showItemMenu(position);
        return true;
    }

    private void onItemClick(RecyclerView parent, int position, View view) {
        openArticle(position);
    }

    /**
     * Returns the adapter position unchanged. Context-menu and item-menu positions pass through it
     * before they reach getFeedItem.
     */
    public final int positionOf(int position) {
        return position;
    }


    /**
     * Flips the star on one row. The item is read on the UI thread in onPreExecute, the flag and
     * the store row change in the background, and the row is redrawn afterwards.
     */
    public class StarToggleTask extends BackgroundTask<Void, Void, Void> {
        public int position;
        public FeedItem item;

        public StarToggleTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshAfterDelay();

            try {
                item = getFeedItem(position);
                if (item == null) {
                    return;
                }
            } catch (Exception e) {
                AppLog.error(e);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (item == null) {
                    return null;
                }

                // Unstarring only clears the flag. Starring may also mark the item unread,
                // depending on a user preference.
                if (item.getIsStar()) {
                    item.setIsStar(false);
                    app.articleStore.setItemStar(item.getFeedItemId(), false);
                } else {
                    item.setIsStar(true);
                    app.articleStore.setItemStar(item.getFeedItemId(), true);
                    if (app.preferences.isMarkUnreadOnStar()) {
                        item.setIsRead(false);
                        app.articleStore.setItemRead(item, false);
                    }
                }
            } catch (Exception e) {
                AppLog.error(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isAdded()) {
                return;
            }

            // Runs before updateItem, so the spinner that showRefreshAfterDelay may have started
            // is scheduled to stop.
            resetRefreshCounter();
            adapter.updateItem(item);
        }
    }

    /**
     * Flips the read flag in memory and in the store. Afterwards it also refreshes the activity's
     * counts, because unread totals change.
     */
    public class ReadToggleTask extends BackgroundTask<Void, Void, Void> {
        public int position;
        public FeedItem item;

        public ReadToggleTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshAfterDelay();

            try {
                item = getFeedItem(position);
                if (item == null) {
                    return;
                }
            } catch (Exception e) {
                AppLog.error(e);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (item.getIsRead()) {
                    item.setIsRead(false);
                    app.articleStore.setItemRead(item, false);
                } else {
                    item.setIsRead(true);
                    app.articleStore.setItemRead(item, true);
                }
            } catch (Exception e) {
                AppLog.error(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }

            resetRefreshCounter();
            adapter.updateItem(item);
            mainActivity.refreshCounts();
        }
    }


    /**
     * Flips an item's played state through its enclosure position and read flag. Afterwards it
     * redraws the row and refreshes the activity's counts.
     */
    public class PlayedToggleTask extends BackgroundTask<Void, Void, Void> {
        public int position;
        public FeedItem item;

        public PlayedToggleTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshAfterDelay();

            try {
                item = getFeedItem(position);
                if (item == null) {
                    return;
                }
            } catch (Exception e) {
                AppLog.error(e);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // This counts as played when a positive duration equals the saved position. For
                // example, duration 300 with position 300 resets the position to 0 and marks the
                // item unread, and that 0 is saved straight away.
                if (item.getEnclosureCurrentPosition() != null && item.getEnclosureDuration() != null && item.getEnclosureDuration() > 0
                        && item.getEnclosureDuration().equals(item.getEnclosureCurrentPosition())) {
                    if (item.getIsRead()) {
                        item.setIsRead(false);
                        app.articleStore.setItemRead(item, false);
                    }

                    item.setEnclosureCurrentPosition(0);
                    app.articleStore.setEnclosurePosition(item.getFeedItemId(), 0);
                } else {
                    // With a known nonzero duration, the position jumps to the end. For example,
                    // duration 300 with position 120 becomes position 300 and the item is marked
                    // read.
                    if (item.getEnclosureDuration() != null && item.getEnclosureDuration() != 0) {
                        item.setEnclosureCurrentPosition(item.getEnclosureDuration());
                        if (!item.getIsRead()) {
                            item.setIsRead(true);
                            app.articleStore.setItemRead(item, true);
                        }
                    } else {
                        // Without a duration, the position itself is the flag: a positive value is
                        // reset to 0 (unread), and 0 or null becomes 1 (read).
                        if (item.getEnclosureCurrentPosition() != null && item.getEnclosureCurrentPosition() > 0) {
                            item.setEnclosureCurrentPosition(0);
                            if (item.getIsRead()) {
                                item.setIsRead(false);
                                app.articleStore.setItemRead(item, false);
                            }
                        } else {
                            item.setEnclosureCurrentPosition(1);
                            if (!item.getIsRead()) {
                                item.setIsRead(true);
                                app.articleStore.setItemRead(item, true);
                            }
                        }
                    }

                    // Saves the position chosen in either branch above. The first branch already
                    // saved its 0.
                    app.articleStore.setEnclosurePosition(item.getFeedItemId(), item.getEnclosureCurrentPosition());
                }
            } catch (Exception e) {
                AppLog.error(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }

            resetRefreshCounter();
            adapter.updateItem(item);
            mainActivity.refreshCounts();
        }
    }

    /**
     * Starting the task can throw. That is logged, so a menu tap never crashes the list.
     */
    public final void toggleStar(int position) {
        try {
            new StarToggleTask(position).execute();
        } catch (Exception e) {
            AppLog.error(e);
        }
    }

    public final void toggleRead(int position) {
        try {
            new ReadToggleTask(position).execute();
        } catch (Exception e) {
            AppLog.error(e);
        }
    }

    /**
     * Asks syncManager to sync this module with true as the second argument. onRefresh uses this
     * for modules of type Feed.
     */
    public final void markModuleRead() {
        app.syncManager.syncModule(moduleId, true);
    }


    public final void openChannel(int position){
        new OpenChannelTask(position).execute();
    }

    /**
     * Finds the module that owns a row's feed and opens it in the activity. Used from the item
     * menu for query and feed-group lists, where rows come from many feeds.
     */
    public class OpenChannelTask extends BackgroundTask<Void, Void, Void> {
        public final int position;
        public com.appyet.data.Module module;

        public OpenChannelTask(int position){
            this.position  = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                showRefreshAfterDelay();
            } catch (Exception e) {
                AppLog.error(e);
            }
        }

        @Override
        public Void doInBackground(Void... params) {

            try{
                // The lookup goes from the item's feed id through feedsById to that feed's module
                // id, and then to the module row in the store. If any step is missing, module
                // stays null and nothing opens.
                FeedItem item = adapter.getItem(position);
                if (item != null ) {
                    if(item.getFeed() != null) {
                        Feed feed = feedsById.get(item.getFeed().getFeedId());
                        if (feed != null) {
                            module = app.articleStore.getModule(feed.getModuleId());
                        }
                    }
                }
            } catch (Exception e) {
                AppLog.error(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) {
                    return;
                }

                if (module != null) {
                    // The module is opened by type, id and guid, with both trailing flags true.
                    mainActivity.openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
                }
            } catch (Exception e) {
                AppLog.error(e);
            }
        }
    }


    public final void togglePlayed(int position) {
        try {
            new PlayedToggleTask(position).execute();
        } catch (Exception e) {
            AppLog.error(e);
        }
    }

    /**
     * Clears the pending count at once but hides the spinner only after 500 ms. A task that
     * finished before showRefreshAfterDelay's 500 ms check therefore never shows a spinner at all.
     */
    public final void resetRefreshCounter() {
        pendingRefreshes = 0;
        swipeRefresh.postDelayed(
                this::stopRefreshing, 500);
    }

    /**
     * Pairs with registerDownloadReceiver in onResume. onPause calls it, so the receiver is only
     * registered while the fragment is resumed.
     */
    public final void unregisterDownloadReceiver() {
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * On confirmation it runs UnsubscribeTask, which deactivates the module and leaves the screen.
     * Cancel only closes the dialog.
     */
    public final void showUnsubscribeDialog() {
        try {
            final SweetAlertDialog dialog = new SweetAlertDialog(this.getActivity(), SweetAlertDialog.WARNING_TYPE);
            dialog.setContentText(getResources().getString(R.string.confirm_message));
            dialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            dialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            dialog.setCancelable(true);
            dialog.setConfirmClickListener(sweetAlertDialog -> {
                new UnsubscribeTask().execute();

                sweetAlertDialog.dismiss();
            });
            dialog.setCancelButton(getResources().getString(R.string.cancel), sweetAlertDialog -> sweetAlertDialog.dismiss());
            dialog.show();
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    /**
     * Returns whatever the adapter holds at that position. Callers treat a null result as no
     * article, which covers the null slot entries.
     */
    public final FeedItem getFeedItem(int position) {
        return adapter.getItem(position);
    }

    /**
     * Each download request id is parsed as a Long. downloadItem stores a feed item id as the
     * request id, so this yields feed item ids to match against the store. An id that is not
     * numeric makes Long.valueOf throw.
     */
    public final List<Long> collectDownloadIds() {
        ArrayList<Long> ids = new ArrayList<>();
        for (Map.Entry<Uri, Download> entry : ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads()
                .entrySet()) {
            Download download = entry.getValue();
            if (download != null) {
                DownloadRequest request = download.request;
                if (request != null) {
                    ids.add(Long.valueOf(request.id));
                }
            }
        }
        return ids;
    }

    /**
     * Polls once a second. It copies download state and percent into the visible rows, and redraws
     * a row only when its state, percent or playing status changed. It reschedules itself on
     * delayHandler, so it stops once onPause clears it or getView() returns null.
     */
    public final void updateDownloadProgress(){
        try{
            DownloadTracker exoDownloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();

            GridLayoutManager gridlayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // Returning here also skips the repost at the end of the method. With no layout
            // manager, the poll stops until onResume posts it again.
            if(gridlayoutManager == null){
                return;
            }

            // Only rows on screen are checked, so the cost of each tick depends on what is
            // visible, not on the length of the list.
            int firstPosition = gridlayoutManager.findFirstVisibleItemPosition();
            int lastPosition = gridlayoutManager.findLastVisibleItemPosition();
            for(int i = firstPosition; i<=lastPosition;i++) {

                FeedItem item = adapter.getItem(i);
                // Null entries and rows with missing or negative ids are skipped, so only stored
                // articles are matched.
                if(item == null || item.getFeedItemId() == null || item.getFeedItemId() < 0){
                    continue;
                }

                if(item.getEnclosureLink() != null && exoDownloadTracker != null ) {
                    // Downloads are looked up by media URL, the same key downloadItem and
                    // showItemMenu use.
                    Download download = exoDownloadTracker.getDownload(item.getMediaUrl());

                    if (download != null) {

                        // The row is rebound only when the tracker's state or percentage differs
                        // from what the item last saw, so unchanged rows are not redrawn every
                        // second.
                        if (item.DownloadState != download.state || item.PercentDownloaded != download.getPercentDownloaded()) {

                            item.DownloadState = download.state;
                            item.PercentDownloaded = download.getPercentDownloaded();

                            adapter.notifyItemChanged(i, item);

                            AppLog.debug("mAdapter: " + i);
                        }
                    }  else {

                        // The tracker has no download for this URL. Unless the item's
                        // DownloadState is already -2 or -1, it is set to -1 and the row is
                        // rebound.
                        if(item.DownloadState != -2 && item.DownloadState != -1) {

                            item.DownloadState = -1;
                            adapter.notifyItemChanged(i, item);

                            AppLog.debug("mAdapter: " + i);
                        }
                    }
                }

                // playing state changed
                if((!item.isPlaying && item.getFeedItemId().equals(app.playingFeedItemId))
                        || (item.isPlaying && !item.getFeedItemId().equals(app.playingFeedItemId))){
                    adapter.notifyItemChanged(i, item);

                    AppLog.debug("mAdapter: " + i);
                }

                // The row is already marked as playing and matches the app's playing item, but the
                // app's play state has changed, so the row is rebound to show it.
                if(item.isPlaying && item.getFeedItemId().equals(app.playingFeedItemId) && item.playState != app.playState) {
                    adapter.notifyItemChanged(i, item);

                    AppLog.debug("mAdapter: " + i);
                }

            }
        } catch (Exception ex) {
            AppLog.error(ex);
        }
        // Reposted on delayHandler even after an exception, as long as the view exists; onPause
        // cancels it.
        if(getView()!= null)
            delayHandler.postDelayed(progressRunnable,1000);
    }

    /**
     * Gives the extra offset for the swipe spinner. It is 48 dp landscape or 56 dp portrait on its
     * own, and 46 dp more when nested in a parent fragment, giving 94 or 102. onResume adds it to
     * both progress margins.
     */
    public int getSwipeOffset() {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getParentFragment() != null) {
                return DisplayUtils.dpToPx(app, 94);
            } else {
                return DisplayUtils.dpToPx(app, 48);
            }
        } else {
            if (getParentFragment() != null) {
                return DisplayUtils.dpToPx(app, 102);
            } else {
                return DisplayUtils.dpToPx(app, 56);
            }
        }
    }

    /**
     * The in-memory item is flagged deleted before the task runs, so a second request for an
     * already flagged item does nothing.
     */
    public void deleteItem(int position) {
        FeedItem item = getFeedItem(position);
        if (item == null) {
            return;
        }

        if (!item.getIsDeleted()) {
            item.setIsDeleted(true);

            // notifyOnly true is the first, undoable delete. The snackbar's undo runs the same
            // task again with false.
            new DeleteItemTask(item, true).execute();
        }
    }
    /**
     * Starts a download only when the tracker has none for the item's media URL. An existing
     * download of any state leaves this as a no-op.
     */
    public void downloadItem(int position){

        FeedItem item = getFeedItem(position);
        if (item == null) {
            return;
        }

        if(ExoDownLoadManger.getSingle() == null){
            return;
        }
        DownloadTracker exoDownloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();

        Download download= exoDownloadTracker.getDownload( item.getMediaUrl());

        if(download == null) {

            // The request id is the feed item id as a string, which is what collectDownloadIds
            // parses back into ids for the Download list.
            exoDownloadTracker.download(getFragmentManager(),item.getFeedItemId().toString(), item.getTitle(),item.getMediaUrl(), "mp4", new DefaultRenderersFactory(getContext()));

            // The snackbar is anchored on the activity's coordinator layout and stays for 6000 ms.
            // The bottom bar is then refreshed.
            Snackbar snackBar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), getResources().getString(R.string.downloading) + ": "+ item.getTitle(),  6000);
            app.themeManager.styleSnackbar(snackBar);
            snackBar.show();

            mainActivity.refreshBottomBar();

        }
    }
    /**
     * Deletes one item, or undoes that delete. notifyOnly decides both which store call is made
     * and whether the row leaves the list with an undo snackbar, or the list is reloaded.
     */
    public class DeleteItemTask extends BackgroundTask<Void, Void, Void> {
        public final boolean notifyOnly;
        public FeedItem item;

        public DeleteItemTask(FeedItem item, boolean notifyOnly) {
            this.item = item;
            this.notifyOnly = notifyOnly;
        }

        private void undoDelete(View view) {
            new DeleteItemTask(item, false).execute();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshAfterDelay();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                MetadataModuleFeed metadataModuleFeed = app.feedCache.metadataFeedsById.get(item.getFeed().getFeedId());
                // The store is changed only when the feed has no metadata or its metadata allows
                // deletion. The UI steps in onPostExecute run either way.
                if (metadataModuleFeed == null || metadataModuleFeed.IsAllowDelete) {
                    app.articleStore.setItemDeleted(item, notifyOnly);
                }
            } catch (Exception e) {
                AppLog.error(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isAdded()) {
                return;
            }

            if (notifyOnly) {
                // The row leaves the adapter, and the item is also removed from the list the
                // adapter returns.
                adapter.removeItem(item);

                List<FeedItem> items = adapter.getItems();
                if (app.feedCache != null && items != null) {
                    items.remove(item);
                }

                Snackbar snackBar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), "1 " + getResources().getString(R.string.deleted), 6000);
                app.themeManager.styleSnackbar(snackBar);
                // Undo runs a new task for the same item with notifyOnly false, which takes the
                // reload branch below.
                snackBar.setAction(R.string.undo, view -> undoDelete(view));
                snackBar.show();

                mainActivity.refreshBottomBar();
            } else {
                // After an undo, the list is reloaded after 500 ms on a new main-thread Handler,
                // rather than the row being put back by hand.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reloadItems();
                    }
                }, 500);

            }

            // Both paths stop the spinner and refresh the activity's counts.
            resetRefreshCounter();
            mainActivity.refreshCounts();
        }
    }

    /**
     * Deletes many items at once. With no list given it collects them from the current source. The
     * undo path passes back the exact list that was deleted.
     */
    public class DeleteAllTask extends BackgroundTask<Void, Void, Void> {
        public final boolean notifyOnly;
        public List<FeedItem> items;
        public List<FeedItem> toDelete;
        public boolean readOnly;
        public int deletedCount = 0;
        public boolean listGiven;

        /**
         * A null list means the items are collected in doInBackground. A given list is used as-is
         * and the collection step is skipped.
         */
        public DeleteAllTask(List<FeedItem> items, boolean notifyOnly, boolean readOnly) {
            this.notifyOnly = notifyOnly;
            if (items == null) {
                toDelete = new ArrayList<FeedItem>();
                this.readOnly = readOnly;
                listGiven = false;
            } else {
                toDelete = items;
                this.readOnly = readOnly;
                listGiven = true;
            }
        }

        /**
         * Undo resends the collected list with notifyOnly false and the same readOnly flag.
         * listGiven is then true, so no query is run again.
         */
        private void undoDeleteAll(View view) {
            new DeleteAllTask(toDelete, false, readOnly).execute();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            try {
                showRefreshAfterDelay();
            } catch (Exception e) {
                AppLog.error(e);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (!listGiven) {

                    switch (displayType) {
                        case Media:
                        case Module:
                            // Each source is queried from offset 0 with a cap of 50 * 1000 = 50000
                            // rows, so anything past that cap is not collected.
                            items = app.articleStore.getModuleItems(moduleId, 50 * 1000, 0);
                            break;
                        case FeedGroup:
                            FeedGroupData feedGroupData = new com.google.gson.Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                            if (feedGroupData != null) {
                                List<Long> feedIds = feedGroupData.feedIds;
                                if (feedIds != null && feedIds.size() > 0) {
                                    items = app.articleStore.getFeedGroupItems(feedGroupData, 50 * 1000, 0);
                                }
                            }
                            break;
                        case All:
                            items = app.articleStore.getAllItems(50 * 1000, 0);
                            break;
                        case Search:
                            items = app.articleStore.searchItems(searchTerm, 50 * 1000, 0);
                            break;
                        case FeedQuery:
                            items = app.feedCache.getQueryItems(module, 50 * 1000, 0);
                            break;
                        case Download:
                            items = app.articleStore.getItemsWhere("EnclosureLink is not null AND IsDeleted = 0", collectDownloadIds(), 50 * 1000, 0);
                            break;
                        default:
                            break;
                    }

                    // An item is kept only if it is read (when readOnly is set), not starred, and
                    // its feed has no metadata or metadata that allows deletion.
                    for (FeedItem item : items) {
                        if (!readOnly || item.getIsRead()) {
                            if (!item.getIsStar()) {
                                MetadataModuleFeed metadataModuleFeed = app.feedCache.metadataFeedsById.get(item.getFeed().getFeedId());
                                if (metadataModuleFeed != null && !metadataModuleFeed.IsAllowDelete) {
                                    continue;
                                }

                                toDelete.add(item);
                            }
                        }
                    }

                }

                if (toDelete != null) {
                    // The store returns how many it changed. That count, not the list size, goes
                    // into the snackbar text.
                    deletedCount = app.articleStore.setItemsDeleted(toDelete, notifyOnly);
                }
            } catch (Exception e) {
                AppLog.error(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) {
                    return;
                }

                if (notifyOnly) {

                    // After the first delete the list reloads at once, and the snackbar offers
                    // undo with the count. After an undo it only reloads.
                    reloadItems();
                    resetRefreshCounter();
                    mainActivity.refreshCounts();

                    Snackbar snackBar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), deletedCount + " " + getResources().getString(R.string.deleted), 6000);
                    app.themeManager.styleSnackbar(snackBar);
                    snackBar.setAction(R.string.undo, view -> undoDeleteAll(view));
                    snackBar.show();

                    mainActivity.refreshBottomBar();
                } else {
                    reloadItems();
                }


            } catch (Exception ex) {
                AppLog.error(ex);
            }
        }
    }
    /**
     * readOnly true comes from the delete-all-read menu entry and limits the task to read items.
     * Either way starred items are kept.
     */
    public void showDeleteAllDialog(final boolean readOnly) {
        try {
            final SweetAlertDialog dialog = new SweetAlertDialog(this.getActivity(), SweetAlertDialog.WARNING_TYPE);
            dialog.setContentText(getResources().getString(R.string.confirm_message));
            dialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            dialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            dialog.setCancelable(true);
            dialog.setConfirmClickListener(sweetAlertDialog -> {
                new DeleteAllTask(null, true, readOnly).execute();

                sweetAlertDialog.dismiss();
            });
            dialog.setCancelButton(getResources().getString(R.string.cancel), sweetAlertDialog -> sweetAlertDialog.dismiss());
            dialog.show();
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }
    /**
     * Chooses row layouts and a GridLayoutManager from the module's layout name and the screen
     * width. forceAdaptor builds a new adapter over forceItems. A manager is built only when none
     * exists or updateLayoutManager is set. restorePosition scrolls back to visibleFeedItemId.
     */
    public final void applyLayout(boolean forceAdaptor, List<FeedItem> forceItems, boolean restorePosition, boolean updateLayoutManager) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;

        int cols = 1;
        if (getActivity() != null) {
            // Columns come from the width in dp. With sidePadding 0, 2 columns need at least 660
            // dp and 3 need at least 980 dp. An 800 dp wide window gets 2 columns.
            if (dpWidth >= sidePadding * 2 + 320 * 2 + 20) {
                cols = 2;
            }
            if (dpWidth >= sidePadding * 2 + 320 * 3 + 20) {
                cols = 3;
            }
        }

        if (module != null ) {

            // An empty layout name is replaced by the default layout preference and written back
            // into the module object, so later calls see the same value.
            if (TextUtils.isEmpty(module.getLayout()) ) {
                module.setLayout(app.preferences.getDefaultLayout());
            }

            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT")
                    || module.getLayout().equals("TILE")) {
                //background
                if (app.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                GridLayoutManager layoutManager;
                // Grid layouts split each column into 3 spans, and TILE into 2. With 2 columns,
                // GRID gets 6 spans and TILE gets 4.
                int spanCount = cols * 3;
                int layoutId;
                if (module.getLayout().equals("GRID_COMPACT")) {
                    layoutId = R.layout.feeditem_grid_item_classic_simple_compact;
                } else if (module.getLayout().equals("TILE")) {
                    spanCount = cols * 2;
                    layoutId = R.layout.feeditem_tile_item_classic_simple;
                } else {
                    layoutId = R.layout.feeditem_grid_item_classic_simple;
                }

                if (forceAdaptor) {

                    // The adapter is given spanCount + 1 as its last argument. The other branches
                    // pass cols + 1.
                    adapter = new FeedItemAdapter(app, forceItems, module, feedsById, modulesById, layoutId, -1, DisplayUtils.dpToPx(app, 6), true, false, module.getLayout(), mainActivity.getAdapterConfig(), spanCount + 1);
                    adapter.setHasStableIds(false);
                }

                // An existing manager is kept unless asked for. Rotation and layout changes clear
                // it or pass updateLayoutManager, so a new span count can take effect.
                if (recyclerView.getLayoutManager() == null || updateLayoutManager) {
                    layoutManager = new GridLayoutManager(app, spanCount);


                    // A final copy is needed because the anonymous lookup below captures it.
                    int finalSpanSize = spanCount;
                    layoutManager.setSpanSizeLookup(
                            new GridLayoutManager.SpanSizeLookup() {
                                @Override
                                public int getSpanSize(int position) {
                                    // Rows of view type -2, -1 or 0 span the full row width, and
                                    // every other row takes one span. With no adapter, every row
                                    // takes one span.
                                    if (adapter == null) {
                                        return 1;
                                    }
                                    switch (adapter.getItemViewType(position)) {
                                        case -2:
                                        case -1:
                                        case 0:
                                            return finalSpanSize;
                                    }

                                    return 1;
                                }
                            });


                    // A saved state is applied before the manager is attached and then cleared, so
                    // it restores only once.
                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(layoutManager);

                    // This has to come after setLayoutManager, because setupScrollListener builds
                    // its listener around the manager it finds on the recycler.
                    setupScrollListener();

                    // All decorations are removed, so rebuilding the layout never stacks spacing
                    // from earlier passes.
                    while (recyclerView.getItemDecorationCount() > 0)
                        recyclerView.removeItemDecorationAt(0);

                    getSwipeOffset();
                    // Click and long-click handlers are attached again on every manager rebuild.
                    setupItemClickListeners();

                    if (restorePosition) {
                        // The grid scrolls back by the span count, so the saved article lands one
                        // grid row lower than its own position.
                        restoreScrollPosition(spanCount);
                    }

                }

                return;
            } else if (module.getLayout().equals("LIST") || module.getLayout().equals("LIST_RICH")) {
                //background
                if (app.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.card_background_light);
                }

                if (forceAdaptor) {

                    // LIST_RICH uses the rich_ex row layout and LIST uses the plain rich one. Both
                    // pass the three-thumbnail layout as the second layout.
                    adapter = new FeedItemAdapter(app, forceItems, module, feedsById, modulesById, (module.getLayout().equals("LIST_RICH")) ? R.layout.feeditem_list_item_classic_rich_ex : R.layout.feeditem_list_item_classic_rich, R.layout.feeditem_list_item_classic_rich_3thumb, DisplayUtils.dpToPx(app, 4), false, true, module.getLayout(), mainActivity.getAdapterConfig(), (cols + 1));
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || updateLayoutManager) {

                    // List layouts use one span per column, so every normal row fills one column.
                    GridLayoutManager layoutManager = new GridLayoutManager(app, cols);

                    int finalSpanSize = cols;
                    layoutManager.setSpanSizeLookup(
                            new GridLayoutManager.SpanSizeLookup() {
                                @Override
                                public int getSpanSize(int position) {
                                    if (adapter == null) {
                                        return 1;
                                    }
                                    switch (adapter.getItemViewType(position)) {
                                        case -2:
                                        case -1:
                                        case 0:
                                            return finalSpanSize;
                                    }

                                    return 1;
                                }
                            });

                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(layoutManager);

                    setupScrollListener();

                    while (recyclerView.getItemDecorationCount() > 0)
                        recyclerView.removeItemDecorationAt(0);

                    getSwipeOffset();
                    setupItemClickListeners();

                    if (restorePosition) {
                        restoreScrollPosition(0);
                    }


                }
                return;
            } else if (module.getLayout().equals("CARD_MAGAZINE")
                    || module.getLayout().equals("CARD_MAGAZINE_X2")
                    || module.getLayout().equals("CARD_MAGAZINE_X3")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                //background
                if (app.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                GridLayoutManager layoutManager;

                int layout = R.layout.feeditem_list_item_classic_mg_card_light;

                // The FLAT variants use the flat card layouts. X2 and X3 double or triple the
                // column count. For example, one column with CARD_MAGAZINE_FLAT_X3 becomes 3
                // columns with the flat_x3 layout.
                if (module.getLayout().contains("FLAT")) {

                    layout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        cols = cols * 2;
                        layout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        cols = cols * 3;

                        layout = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                    }
                } else {
                    layout = R.layout.feeditem_list_item_classic_mg_card_light;

                    // CARD_MAGAZINE_X2 keeps the standard card layout with twice the columns.
                    // CARD_MAGAZINE_X3 switches to the x3 card layout.
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        cols = cols * 2;

                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        cols = cols * 3;
                        layout = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                    }
                }

                if (forceAdaptor) {

                    // The same layout is passed for both row layouts in the magazine styles.
                    adapter = new FeedItemAdapter(app, forceItems, module, feedsById, modulesById, layout, layout, DisplayUtils.dpToPx(app, 4), false, false, module.getLayout(), mainActivity.getAdapterConfig(), (cols + 1));
                    adapter.setHasStableIds(false);

                }

                if (recyclerView.getLayoutManager() == null || updateLayoutManager) {
                    layoutManager = new GridLayoutManager(app, cols);

                    int finalSpanSize = cols;
                    layoutManager.setSpanSizeLookup(
                            new GridLayoutManager.SpanSizeLookup() {
                                @Override
                                public int getSpanSize(int position) {
                                    if (adapter == null) {
                                        return 1;
                                    }
                                    switch (adapter.getItemViewType(position)) {
                                        case -2:
                                        case -1:
                                        case 0:
                                            return finalSpanSize;
                                    }

                                    return 1;
                                }
                            });

                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(layoutManager);

                    setupScrollListener();

                    while (recyclerView.getItemDecorationCount() > 0)
                        recyclerView.removeItemDecorationAt(0);

                    getSwipeOffset();
                    setupItemClickListeners();

                    if (restorePosition) {
                        restoreScrollPosition(1);
                    }


                }

                return;
            } else if (module.getLayout().equals("CARD_FLAT")) {
                //background
                if (app.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }


                if (forceAdaptor) {

                    adapter = new FeedItemAdapter(app, forceItems, module, feedsById, modulesById, R.layout.feeditem_list_item_classic_nice_flat_stroke, R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb, DisplayUtils.dpToPx(app, 4), false, false, module.getLayout(), mainActivity.getAdapterConfig(), (cols + 1));
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || updateLayoutManager) {
                    // CARD_FLAT gets the flat stroke layouts and plain column spans.
                    GridLayoutManager layoutManager = new GridLayoutManager(app, cols);

                    int finalSpanSize = cols;
                    layoutManager.setSpanSizeLookup(
                            new GridLayoutManager.SpanSizeLookup() {
                                @Override
                                public int getSpanSize(int position) {
                                    if (adapter == null) {
                                        return 1;
                                    }
                                    switch (adapter.getItemViewType(position)) {
                                        case -2:
                                        case -1:
                                        case 0:
                                            return finalSpanSize;
                                    }

                                    return 1;
                                }
                            });

                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(layoutManager);

                    setupScrollListener();

                    while (recyclerView.getItemDecorationCount() > 0)
                        recyclerView.removeItemDecorationAt(0);

                    getSwipeOffset();
                    setupItemClickListeners();

                    if (restorePosition) {
                        restoreScrollPosition(1);
                    }


                }

                return;
            }
        }

        //background
        if (app.themeManager.isDarkTheme()) {
            // Reached when the module is null or its layout name matched no branch above. It uses
            // the default nice row layouts.
            getView().setBackgroundResource(R.color.main_background_dark);
        } else {
            getView().setBackgroundResource(R.color.main_background_light);
        }


        if (forceAdaptor) {

            // With no module, the adapter is told the layout is LIST.
            adapter = new FeedItemAdapter(app, forceItems, module, feedsById, modulesById, R.layout.feeditem_list_item_classic_nice, R.layout.feeditem_list_item_classic_nice_3thumb, DisplayUtils.dpToPx(app, 4), false, true, module != null ? module.getLayout() : "LIST", mainActivity.getAdapterConfig(), (cols + 1));
            adapter.setHasStableIds(false);
        }

        if (recyclerView.getLayoutManager() == null || updateLayoutManager) {
            GridLayoutManager layoutManager = new GridLayoutManager(app, cols);

            int finalSpanSize = cols;
            layoutManager.setSpanSizeLookup(
                    new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }
                            switch (adapter.getItemViewType(position)) {
                                case -2:
                                case -1:
                                case 0:
                                    return finalSpanSize;
                            }

                            return 1;
                        }
                    });


            if (listState != null) {
                layoutManager.onRestoreInstanceState(listState);
                listState = null;
            }
            recyclerView.setLayoutManager(layoutManager);

            setupScrollListener();

            while (recyclerView.getItemDecorationCount() > 0)
                recyclerView.removeItemDecorationAt(0);

            getSwipeOffset();
            setupItemClickListeners();

            if (restorePosition) {
                restoreScrollPosition(1);
            }


        }
    }

    /**
     * Scans the adapter for visibleFeedItemId and scrolls to its index minus adjustForHeader. The
     * scan does not stop at the first match, so a later duplicate id wins.
     */
    public final void restoreScrollPosition(int adjustForHeader) {
        try {
            if (visibleFeedItemId != null && adapter != null) {
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem tmpItem = adapter.getItem(i);
                    if (tmpItem != null && tmpItem.getFeedItemId().equals(visibleFeedItemId)) {
                        recyclerView.getLayoutManager().scrollToPosition(i - adjustForHeader);
                    }
                }
            }
        } catch (Exception e) {
            AppLog.error(e);
        } finally {
          // The id is cleared even after a failure or a miss, so a stale id never moves the list
          // on a later call.
          visibleFeedItemId = null;
        }
    }

    // Inserts null placeholders into the list at regular intervals
    public final void insertAdSlots(List<FeedItem> forceItems, boolean deleteAll, boolean addToEnd) {
        // deleteAll strips every null, including the leading one. Callers that want the leading
        // null back add it again themselves.
        if (deleteAll) {
            for (Iterator<FeedItem> iter = forceItems.iterator(); iter.hasNext(); )
                if (iter.next() == null) iter.remove();
        }

        // Ten rows per slot, unless the layout below changes it.
        int itemPerPage = 10;

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;

        // Uses the same width thresholds as applyLayout, so slot spacing follows the column count
        // in use.
        int cols = 1;
        if (getActivity() != null) {
            if (dpWidth >= sidePadding * 2 + 320 * 2 + 20) {
                cols = 2;
            }
            if (dpWidth >= sidePadding * 2 + 320 * 3 + 20) {
                cols = 3;
            }
        }

        if (module != null ) {
            if (TextUtils.isEmpty(module.getLayout()) ) {
                module.setLayout(app.preferences.getDefaultLayout());
            }

            // Grid layouts put a slot every cols * 5 rows, after multiplying cols by their spans.
            // For example, 1 column of GRID gives 3 and a spacing of 15.
            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT")
                    || module.getLayout().equals("TILE")) {
                if (module.getLayout().equals("TILE")) {
                    cols = cols * 2;
                } else {
                    cols = cols * 3;
                }
                itemPerPage = cols * 5;
            } else if (module.getLayout().equals("CARD_MAGAZINE")
                    || module.getLayout().equals("CARD_MAGAZINE_X2")
                    || module.getLayout().equals("CARD_MAGAZINE_X3")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {

                // Only the X2 and X3 magazine styles change the spacing. Plain CARD_MAGAZINE and
                // CARD_MAGAZINE_FLAT keep cols unchanged and 10 rows per slot.
                if (module.getLayout().contains("FLAT")) {

                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        cols = cols * 2;
                        itemPerPage = cols * 5;

                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        cols = cols * 3;
                        itemPerPage = cols * 5;

                    }
                } else {

                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        cols = cols * 2;
                        itemPerPage = cols * 5;

                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        cols = cols * 3;
                        itemPerPage = cols * 5;

                    }
                }
            }
        }


        if (addToEnd && !deleteAll) {

            // The phase within the current spacing comes from the adapter's current length. For
            // example, 36 entries with 1 column and spacing 10 give (36-1-2) % 11 = 0, so slots go
            // into a new 50-row page at 10, 21, 32, 43 and 54.
            int i = (adapter.getItems().size() - cols -2 ) % (itemPerPage + 1);


            if (forceItems != null) {
                // The bound is checked against the growing list, so a slot can be appended at the
                // very end. A short adapter list gives a negative remainder and a later first
                // slot, for example -1 gives a first slot at 11.
                for (int ii = itemPerPage - i; ii <= forceItems.size(); ii += itemPerPage, ii+=1) {

                    forceItems.add(ii, null);
                }
            }

        } else {
            if (forceItems != null) {
                // Slots start at index cols and then repeat every itemPerPage + 1. For example, 25
                // articles with 1 column and spacing 10 get nulls at 1, 12 and 23.
                for (int i = cols; i <= forceItems.size(); i += itemPerPage, i+=1) {
                    forceItems.add(i, null);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            View view = getView();
            // The app bar, tab strip and tab frame belong to the activity. The empty label, list
            // and swipe container come from this fragment's own view.
            appBarLayout = getActivity().findViewById(R.id.appBarLayout);
            tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);
            tabFrame = getActivity().findViewById(R.id.home_tab_frame);
            emptyView = view.findViewById(R.id.empty);
            if (app.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));
            }

            recyclerView = view.findViewById(R.id.feeditem_recycler);
            recyclerView.setHasFixedSize(true);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);
            // The list shares app.recycledViewPool, so row views can be reused across list
            // fragments.
            recyclerView.setRecycledViewPool(app.recycledViewPool);
            // Registering the list for context menus routes long-press menus to
            // onCreateContextMenu and onContextItemSelected.
            registerForContextMenu(recyclerView);

            swipeRefresh = view.findViewById(R.id.swipe_container);
            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                    android.R.color.holo_orange_light, android.R.color.holo_green_light);
            // Pull-to-refresh works from the list, the empty container and the empty label alike,
            // so an empty screen can still be refreshed.
            swipeRefresh.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);

            Bundle args = getArguments();
            if (args != null && args.containsKey("DisplayType")) {
                String type = args.getString("DisplayType");
                // moduleId stays null when ModuleId is absent (Downloads, a search from All articles).
                moduleId = args.containsKey("ModuleId") ? args.getLong("ModuleId") : null;
                // Feed is treated the same as Module. An unknown DisplayType string leaves
                // displayType unset.
                if (type.equals("Module")) {
                    displayType = DisplayType.Module;
                } else if (type.equals("Search")) {
                    displayType = DisplayType.Search;
                    searchTerm = args.getString("SearchTerm");
                } else if (type.equals("FeedQuery")) {
                    displayType = DisplayType.FeedQuery;
                } else if (type.equals("Feed")) {
                    displayType = DisplayType.Module;
                } else if (type.equals("FeedGroup")) {
                    displayType = DisplayType.FeedGroup;
                } else if (type.equals("Preview")) {
                    displayType = DisplayType.Preview;
                    previewLink = args.getString("PreviewLink");
                    previewTitle = args.getString("PreviewTitle");
                    previewImages = args.getStringArrayList("PreviewImages");
                } else if (type.equals("Download")) {
                    displayType = DisplayType.Download;
                } else if (type.equals("Media")) {
                    displayType = DisplayType.Media;
                }
            } else {
                // With no DisplayType argument, the fragment shows all articles.
                displayType = DisplayType.All;
            }

            if (args != null && args.containsKey("HideTabStrip")) {
                hideTabStrip = args.getBoolean("HideTabStrip");
            } else {
                hideTabStrip = true;
            }

            if (hideTabStrip) {
                mainActivity.setTabStripVisibility(View.GONE);
            }

            // Outside a TabParentFragment this fragment owns the toolbar, so the activity's
            // toolbar is reset here. updateTitle calls follow the same rule.
            if (!(getParentFragment() instanceof TabParentFragment)) {
                mainActivity.resetToolbar();
            }

            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_SCROLL")) {
                pauseOnScroll = savedInstanceState.getBoolean("STATE_PAUSE_ON_SCROLL", false);
            }
            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_FLING")) {
                pauseOnFling = savedInstanceState.getBoolean("STATE_PAUSE_ON_FLING", true);
            }

            app.tracker.trackView("FeedArticleList");

            // Recorded before the first layout, so a later rotation can be detected.
            orientation = getActivity().getResources().getConfiguration().orientation;

            // No adapter means a first creation, so the list is loaded from the store. An existing
            // adapter (a retained instance, such as the search fragment created in onQueryTextSubmit)
            // only needs its layout reattached.
            if (adapter == null) {
                reloadItems();
            } else {
                applyLayout(false, null, false, false);

                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }

            paused = false;
        } catch (Exception e) {
            AppLog.error(e);
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        try {
            listener = (ArticleOpenListener) this.getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            // ScreenHelper is updated for the new configuration before any layout work here.
            ScreenHelper.update(this.getActivity());

            if (recyclerView.getLayoutManager() != null && adapter != null) {
                FeedItem visibleItem = adapter.getItem(((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
                if (visibleItem != null) {
                    visibleFeedItemId = visibleItem.getFeedItemId();
                }
            }

            if (newConfig.orientation != orientation) {

                orientation = newConfig.orientation;

                if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                    listState = recyclerView.getLayoutManager().onSaveInstanceState();
                }
                // Detaching the manager makes the applyLayout call below build a new one with the
                // new span count, even though updateLayoutManager is false.
                recyclerView.setLayoutManager(null);

                // Every null is stripped and slots are inserted again for the new width, then the
                // leading null is restored. With ads disabled nothing is stripped, so nothing is
                // added back.
                if (adapter != null && adapter.getItems() != null && !app.adsDisabled) {
                    insertAdSlots(adapter.getItems(), true, false);
                    adapter.getItems().add(0, null);
                }
            }

            applyLayout(false, null, false, false);

        } catch (Exception e) {
            AppLog.error(e);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {
            int position = positionOf(info.position);
            if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                toggleStar(position);

                return true;

            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                toggleRead(position);

                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                togglePlayed(position);

                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteItem(position);

                return true;
            }
        } catch (Exception ex) {
            AppLog.error(ex);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (ApplicationContext) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();
        pageIndex = 0;
        endReached = false;
        visibleFeedItemId = null;

        setHasOptionsMenu(true);
        app.preferences.load();

        final Resources resources = app.getResources();
        final boolean isTablet = resources.getBoolean(R.bool.is_tablet);
        // Tiles are 150 dp on tablets and 130 dp otherwise. At a density of 2.0, 130 dp gives 260
        // px.
        final int size = isTablet ? 150 : 130;

        tileSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, app.getResources().getDisplayMetrics());
        sidePadding = DisplayUtils.dpToPx(app, 0);
        gap = DisplayUtils.dpToPx(app, 2);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            FeedItem feedItem = getFeedItem(positionOf(info.position));
            if (feedItem == null) {
                return;
            }

            if (feedItem.getTitle() != null)
                menu.setHeaderTitle(feedItem.getTitle());

            MetadataModuleFeed metadataModuleFeed = app.feedCache.metadataFeedsById.get(feedItem.getFeed().getFeedId());

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.feeditem_context_menu, menu);

            MenuItem deleteItem = menu.findItem(R.id.feeditem_context_menu_delete);
            if (metadataModuleFeed != null) {
                deleteItem.setVisible(metadataModuleFeed.IsAllowDelete);
            } else {
                deleteItem.setVisible(true);
            }
        } catch (Exception e) {
            AppLog.error(e);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.feeditem_option_menu, menu);

        try {
            searchMenuItem = menu.findItem(R.id.menu_search);
            if(app.uiSettings.getSearchLayout() == 1) {
                searchMenuItem.setVisible(true);
            }

            searchView = (SearchView) searchMenuItem.getActionView();
            setupSearchView();

            // The magnifier is tinted white when white contrasts with the action bar background,
            // and grey otherwise.
            if (ColorUtils.getContrastColor(app.themeManager.getThemeMetadata().ActionBarBgColor) == Color.WHITE) {
                searchMenuItem.setIcon(R.drawable.magnify);

                MenuUtils.tintMenuIcon(app, searchMenuItem, R.color.white);
            } else {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuUtils.tintMenuIcon(app, searchMenuItem, R.color.grey600);
            }
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root layout's own layout params are not applied.
        return inflater.inflate(R.layout.feeditem, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            if(recyclerView != null) {
                recyclerView.setAdapter(null);
            }
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    @Override
    public void onLowMemory() {

        app.clearMemoryCache();

        super.onLowMemory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_search:
                getActivity().onSearchRequested();
                break;
            case R.id.menu_mark_all_read:
                confirmMarkAllRead();
                break;
            case R.id.menu_delete_all:
                showDeleteAllDialog(false);
                break;
            case R.id.menu_deleteallread:
                showDeleteAllDialog(true);
                break;
            case R.id.menu_sortby:
                showSortDialog();
                break;
            case R.id.menu_show_read:
                app.preferences.setHideRead(false);
                reloadItems();
                break;
            case R.id.menu_hide_read:
                app.preferences.setHideRead(true);
                reloadItems();
                break;
            case R.id.menu_unsubscribe:
                showUnsubscribeDialog();
                break;
            case R.id.menu_layout:
                showLayoutPicker();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Opens SpeedDialogFragment as the layout picker for this module. The choice comes back
     * through onLayoutSelected because listener is set to this fragment.
     */
    public final void showLayoutPicker() {
        SpeedDialogFragment layoutPicker = SpeedDialogFragment.newInstance();
        layoutPicker.moduleId = moduleId;
        layoutPicker.module = module;
        layoutPicker.listener = this;

        layoutPicker.show(getActivity().getSupportFragmentManager(), "exoVideoPlayerSpeedFragment");
        layoutPicker.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
    }

    @Override
    public void onLayoutSelected(String layout) {
        module.setLayout(layout);
        List<FeedItem> items = adapter.getItems();
        if (!app.adsDisabled) {
            insertAdSlots(items, true, false);
            items.add(0, null);
        }
        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);
        applyLayout(true, items, false, true);

        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
            }
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (adapter != null) {
            adapter.setActive(false);
        }
        unregisterDownloadReceiver();

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }

        paused = true;
        // Clears every pending progressRunnable post, which ends the once-a-second poll until
        // onResume posts it again.
        delayHandler.removeCallbacksAndMessages(null);

        ((BottomSheetBehaviorEx)BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame))).removeBottomSheetCallback(bottomSheetCallback);

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        MenuItem showReadMenuItem = menu.findItem(R.id.menu_show_read);
        MenuItem hideReadMenuItem = menu.findItem(R.id.menu_hide_read);
        MenuItem unsubscribeMenuItem = menu.findItem(R.id.menu_unsubscribe);
        MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
        MenuItem markAllReadMenuItem = menu.findItem(R.id.menu_mark_all_read);
        MenuItem deleteAllMenuItem = menu.findItem(R.id.menu_delete_all);
        MenuItem deleteAllreadMenuItem = menu.findItem(R.id.menu_deleteallread);
        MenuItem sortByMenuItem = menu.findItem(R.id.menu_sortby);
        MenuItem layoutMenuItem = menu.findItem(R.id.menu_layout);

        if (displayType == DisplayType.Preview) {
            showReadMenuItem.setVisible(false);
            hideReadMenuItem.setVisible(false);
            searchMenuItem.setVisible(false);
            markAllReadMenuItem.setVisible(false);
            deleteAllMenuItem.setVisible(false);
            deleteAllreadMenuItem.setVisible(false);
            sortByMenuItem.setVisible(false);
            unsubscribeMenuItem.setVisible(false);
        } else {
            showReadMenuItem.setEnabled(true);
            hideReadMenuItem.setEnabled(true);
            if (app.preferences.isHideRead()) {
                showReadMenuItem.setVisible(true);
                hideReadMenuItem.setVisible(false);
            } else {
                showReadMenuItem.setVisible(false);
                hideReadMenuItem.setVisible(true);
            }

            if(!app.metadata.MetadataSetting.IsAllowHideRead){
                showReadMenuItem.setVisible(false);
                hideReadMenuItem.setVisible(false);
            }
            if(!app.metadata.MetadataSetting.IsAllowDelete){
                deleteAllMenuItem.setVisible(false);
                deleteAllreadMenuItem.setVisible(false);
            }

            unsubscribeMenuItem.setVisible(false);
            // The layout picker needs a module id, and a metadata switch can still hide it.
            layoutMenuItem.setVisible((moduleId == null) ? false : true);
            if(!app.metadata.MetadataSetting.IsAllowSwitchLayout){
                layoutMenuItem.setVisible(false);
            }
        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Marks everything read, asking first only when the confirm preference is set. The listener
     * ignores every button except the positive one.
     */
    public void confirmMarkAllRead() {
        try {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        new MarkAllReadTask().execute();
                    }
                }
            };

            if (app.preferences.isConfirmMarkAllRead()) {
                new MaterialAlertDialogBuilder(getActivity())
                        .setMessage(R.string.confirm_message)
                        .setPositiveButton(getString(R.string.ok), listener)
                        .setNegativeButton(getString(R.string.cancel), listener)
                        .show();
            } else {
                new MarkAllReadTask().execute();
            }
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }


    /**
     * Chooses how to mark everything read from the module's type, then reloads the list and
     * refreshes the counts.
     */
    public class MarkAllReadTask extends BackgroundTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();

            showRefreshAfterDelay();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (module != null && (module.getType().equals("Feed")
                        || module.getType().equals("Media")
                        || module.getType().equals("FeedGroup"))) {
                    app.articleStore.markModuleRead(moduleId);
                } else if (module != null && module.getType().equals("FeedQuery")) {

                    // For a query module, it finds the first stored query whose module id matches
                    // a metadata module with this module's guid, marks read through that query,
                    // and stops searching.
                    for (MetadataModuleFeedSql metadataModuleFeedSql : app.metadata.MetadataModuleFeedSqls) {
                        for (MetadataModule metadataModule : app.metadata.MetadataModules) {
                            if (metadataModule.Id == metadataModuleFeedSql.ModuleId && metadataModule.Guid.equals(module.getGuid())) {
                                app.articleStore.markReadByQuery(metadataModuleFeedSql.Query);
                                return null;
                            }
                        }
                    }


                } else {
                    // With no module, or one of another type, only the items in the adapter's list
                    // are marked read.
                    List<FeedItem> items = adapter.getItems();
                    app.articleStore.markItemsRead(items);
                }


            } catch (Exception ex) {
                AppLog.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isAdded()) {
                return;
            }

            reloadItems();
            resetRefreshCounter();
            mainActivity.refreshCounts();
        }
    }

    @Override
    public void onPushEvent(Intent intent) {
        try {
            if (isVisible()) {
                reloadItems();
            }
        } catch (Exception e) {
            AppLog.error(e);
        }
    }

    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);
        reloadItems();

        if (displayType != DisplayType.Preview) {
            if (module != null && module.getType().equals("Feed")) {
                markModuleRead();
            } else if (app.getSyncState() == 0) {
                Toast.makeText(app, R.string.sync_started, Toast.LENGTH_LONG).show();
                app.syncManager.syncAll(true);
            } else {
                Toast.makeText(app, R.string.sync_started, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        mainActivity.setCurrentFragment(this);
        if (adapter != null) {
            adapter.setActive(true);
        }
        if (app.preferences.isHideRead()) {
            Toast.makeText(app, this.getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
        }
        this.setMenuVisibility(true);
        appBarLayout.setExpanded(true);
        if(mainActivity.isFullScreen()) {
            mainActivity.exitFullScreen(null, false);
        }
        appBarSearchView = getActivity().findViewById(R.id.app_bar_search);
        // The app-bar search field is hidden inside FeedHostFragment and for previews. Otherwise
        // it expands the search menu item, and it is visible only with search layout setting 2.
        if (getParentFragment() instanceof FeedHostFragment || displayType == DisplayType.Preview) {
            appBarSearchView.setVisibility(View.GONE);
        } else {
            if (appBarSearchView != null) {
                appBarSearchView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        searchMenuItem.expandActionView();
                    }
                });

                if (app.uiSettings.getSearchLayout() == 2) {
                    appBarSearchView.setVisibility(View.VISIBLE);
                } else {
                    appBarSearchView.setVisibility(View.GONE);
                }
            }
        }

        registerDownloadReceiver();
        app.viewState.setCurrentView(ViewType.FeedArticleView);


        if (orientation != getActivity().getResources().getConfiguration().orientation) {

            // When a manager already exists, applyLayout builds no new one here and only reapplies
            // the background. The saved state then waits for the next manager applyLayout builds.
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
            }

            applyLayout(false, null, false, false);

            orientation = getActivity().getResources().getConfiguration().orientation;
        }

        updateTitle();

        // Changes made while paused are merged in by UpdateItemsTask instead of a full reload, so
        // paging and scroll position stay.
        if (paused) {
            refreshItemStates();
            paused = false;
        }

        ((BottomSheetBehaviorEx)BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame))).addBottomSheetCallback(bottomSheetCallback);

        delayHandler.postDelayed(progressRunnable, 1000);

        int swipeRefreshProgressBarStartMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int swipeRefreshProgressBarEndMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);

        int swipeOffset = getSwipeOffset();
        // The spinner's start and end offsets both add getSwipeOffset to their dimension margins.
        swipeRefresh.setProgressViewOffset(false, swipeRefreshProgressBarStartMargin + swipeOffset, swipeOffset + swipeRefreshProgressBarEndMargin);

         if(!app.adsDisabled) {
             mainActivity.refreshBottomBar();
         }
    }

    /**
     * Reloads the list whenever the activity's bottom sheet becomes hidden or collapsed.
     */
    public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            try {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    reloadItems();

                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    reloadItems();

                }
            }catch (Exception e){
                AppLog.error(e);
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {

        }
    };

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        state.putBoolean("STATE_PAUSE_ON_SCROLL", pauseOnScroll);
        state.putBoolean("STATE_PAUSE_ON_FLING", pauseOnFling);

        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
            state.putParcelable("LIST_STATE_KEY", listState);
        }
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isToolbarShown()) {
                mainActivity.hideToolbar(null);
                app.mediaManager.hidePlayerBar();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isToolbarShown()) {
                mainActivity.showToolbar(null);
                app.mediaManager.showPlayerBar();
            }
        }
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("LIST_STATE_KEY");
        }
    }

    /**
     * Both handlers route through this fragment: a tap opens the article and a long press opens
     * the item menu. The long-press handler always consumes the event.
     */
    public final void setupItemClickListeners() {
        RecyclerItemClickSupport.addTo(recyclerView).setOnItemClickListener(
                (parent, position, v) -> {
                    onItemClick(parent, position, v);
                }
        );
        RecyclerItemClickSupport.addTo(recyclerView).setOnItemLongClickListener(
                (parent, position, v) -> {
                    onItemLongClick(parent, position, v);
                    return true;
                });
    }

    public final void registerDownloadReceiver() {
        // A new receiver is made on each resume for app.refreshAction, and onPause unregisters it.
        receiver = new DownloadReceiver(this);

        IntentFilter intentFilter = new IntentFilter(app.refreshAction);
        this.getActivity().registerReceiver(receiver, intentFilter);
    }

    /**
     * Installs an endless-scroll listener on the current manager. The first call leaves paging
     * alone. Later calls come from a manager rebuild and restart paging after the articles already
     * shown.
     */
    public final void setupScrollListener() {
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            if (scrollListener == null) {

                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        // A new page starts only when no task exists or the last one is pending or
                        // finished, so a page that is still running is never requested twice.
                        if (loadMoreTask == null || (loadMoreTask.getStatus() == BackgroundTask.TaskStatus.PENDING || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.FINISHED)) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };
            } else {
                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        if (loadMoreTask == null || (loadMoreTask.getStatus() == BackgroundTask.TaskStatus.PENDING || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.FINISHED)) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };
                // A listener already existed, so a new layout manager was installed and paging
                // restarts after the articles shown. For example, 173 adapter entries holding 156
                // articles give pageSize 156: the leading null and the ad-slot nulls are not counted.
                int articles = adapter == null ? 0 : adapter.getItemCount() - Collections.frequency(adapter.getItems(), null);
                pageIndex = 0;
                if (articles > 50) {
                    pageSize = articles;
                } else {
                    pageSize = 50;
                }
            }
        }

        // Removing every listener before adding this one keeps rebuilt managers from piling up
        // duplicate load-more triggers.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Ties the search widget to the activity's searchable configuration and routes text, close and
     * suggestion events to this fragment.
     */
    public final void setupSearchView() {
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(this.getString(R.string.search));
        SearchManager searchManager = (SearchManager) app.getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(info);
        }
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    /**
     * Reads the first text column from the suggestion cursor at that row.
     */
    public final String getSuggestionText(int position) {
        Cursor c = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
        return c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
    }

    @Override
    public boolean onClose() {

        return false;
    }

    @Override
    public boolean k() {
        return false;
    }

    @Override
    public boolean onSuggestionClick(int position) {

        String suggestion = getSuggestionText(position);
        searchView.setQuery(suggestion, true);

        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(),
                getActivity().getPackageName() + ".suggestion.provider", 1);
        suggestions.saveRecentQuery(query, null);

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment fragment = new FeedArticleListFragment();
        Bundle args = new Bundle();

        args.putString("DisplayType", "Search");
        if (moduleId != null) args.putLong("ModuleId", moduleId);
        args.putString("SearchTerm", query);
        args.putBoolean("HideTabStrip", true);
        fragment.setArguments(args);

        // The search fragment is retained across configuration changes.
        fragment.setRetainInstance(true);

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();

        // Collapsing the search view also clears the expanded search state from this screen.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        return true;
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }


    @Override
    public void onSearchClosed() {
            mainActivity.onSearchClosed();
    }


    /**
     * A reload that is still running makes this a no-op. ReloadTask clears loadTask when it
     * finishes so a later call can start one.
     */
    public void reloadItems() {
        try {
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                loadTask = new ReloadTask();
                loadTask.execute();
            }
        } catch (Exception e) {
            AppLog.error(e);
        }
    }

    /**
     * Same guard as reloadItems, for the lighter state refresh.
     */
    public void refreshItemStates() {
        try {
            if (updateTask == null || updateTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                updateTask = new UpdateItemsTask();
                updateTask.execute();
            }
        } catch (Exception e) {
            AppLog.error(e);
        }
    }

    public final void showSortDialog() {
        try {
        // The checked entry is the stored sort order. Picking one saves it and drops the adapter,
        // so ReloadTask builds a new one in the new order through applyLayout.
        CharSequence[] sortbyItems = this.getResources().getTextArray(R.array.sortarticleby_entries);
        new MaterialAlertDialogBuilder(getActivity())
                .setSingleChoiceItems(sortbyItems, app.preferences.getArticleSortOrder(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        app.preferences.setArticleSortOrder(choice);

                        adapter = null;
                        recyclerView.setAdapter(adapter);

                        reloadItems();

                        dialog.dismiss();
                    }
                }).show();
        } catch (Exception ex) {
            AppLog.error(ex);
        }
    }

    /**
     * Builds a bottom-sheet menu for one row, hiding entries by module type, feed metadata, app
     * settings and the row's download state. Without a module, or in preview mode, no menu is
     * shown.
     */
    public final void showItemMenu(final int position) {
        if (module == null) {
            return;
        }

        if (displayType == DisplayType.Preview) {
            return;
        }


        FeedItem feedItem = getFeedItem(positionOf(position));
        if (feedItem == null) {
            return;
        }
        MetadataModuleFeed metadataModuleFeed = app.feedCache.metadataFeedsById.get(feedItem.getFeed().getFeedId());

        int layoutId = (app.themeManager.isDarkTheme()) ? R.style.BottomSheetDialogDark : R.style.BottomSheetDialogLight;
        AppBottomSheetDialog bottomSheetDialog = new AppBottomSheetDialog(getActivity(), layoutId);
        MenuSheetView menuView= new MenuSheetView(getActivity(), MenuSheetView.MenuType.LIST, null, new MenuSheetView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // The sheet is closed before the action runs, so a slow action never leaves it on
                // screen.
                if(bottomSheetDialog.isShowing())
                    bottomSheetDialog.dismiss();
                if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                    toggleStar(position);

                    return true;

                } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                    toggleRead(position);

                    return true;
                }
                else if (item.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                    openChannel(position);

                    return true;
                }
                else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                    togglePlayed(position);

                }
                else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                    deleteItem(position);

                    return true;
                }
                else if (item.getItemId() == R.id.menu_media_download){
                    downloadItem(position);
                    return true;
                }
                else if (item.getItemId() == R.id.menu_delete){
                        // Download controls act on the item captured when the menu opened, then
                        // redraw its row.
                        app.mediaManager.deleteDownload(feedItem);
                        adapter.updateItem(feedItem);
                }
                else if (item.getItemId() == R.id.menu_resume) {

                        app.mediaManager.resumeDownload(feedItem);
                        adapter.updateItem(feedItem);
                }
                else if (item.getItemId()==R.id.menu_pause){

                        app.mediaManager.pauseDownload(feedItem);
                        adapter.updateItem(feedItem);
                    }

                return true;
            }
        }, app.themeManager.isDarkTheme());

        // ids of menu entries to leave out
        List<Integer> skipIds = new ArrayList<>();

        if (metadataModuleFeed != null) {
            // Delete stays only when both the feed's metadata and the global setting allow it.
            // Feeds with no metadata keep it.
            if (!(metadataModuleFeed.IsAllowDelete && app.metadata.MetadataSetting.IsAllowDelete) ) {
                skipIds.add(R.id.feeditem_context_menu_delete);

            }

        }

        // Going to the source channel is offered only in query and feed-group lists, which mix
        // rows from many feeds.
        if(!module.getType().equals("FeedQuery") && !module.getType().equals("FeedGroup")){
            skipIds.add(R.id.feeditem_context_menu_goto_channel);
        }

        boolean canDownload = true;
        if(feedItem.getEnclosureLink() != null){
            // Items with an enclosure get no menu at all when the download manager is not set up.
            if(ExoDownLoadManger.getSingle() == null){
                return;
            }
            Download download= ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload( feedItem.getMediaUrl());
            // With no download, only starting one is offered. Otherwise a running download hides
            // resume, a failed, stopped or queued one hides pause, and a completed one hides both.
            if(download == null) {
                skipIds.add(R.id.menu_resume);
                skipIds.add(R.id.menu_pause);
                skipIds.add(R.id.menu_delete);
            }else{
                skipIds.add(R.id.menu_media_download);
                if (download.state == Download.STATE_DOWNLOADING) {
                    skipIds.add(R.id.menu_resume);
                }
                if(download.state == Download.STATE_FAILED || download.state == Download.STATE_STOPPED || download.state == Download.STATE_QUEUED){
                    skipIds.add(R.id.menu_pause);
                }
                if(download.state == Download.STATE_COMPLETED){
                    skipIds.add(R.id.menu_resume);
                    skipIds.add(R.id.menu_pause);
                }
            }

        }else {

            // Items without an enclosure lose every download entry and the played toggle.
            skipIds.add(R.id.menu_resume);
            skipIds.add(R.id.menu_pause);
            skipIds.add(R.id.menu_delete);
            skipIds.add(R.id.menu_media_download);

            skipIds.add(R.id.feeditem_context_menu_toggle_played);

        }

        if(feedItem.getEnclosureLink() != null){
            if(ExoDownLoadManger.getSingle() == null){
                return;
            }
            Download download= ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload( feedItem.getMediaUrl());
            if(download ==null)
                canDownload = false;
        }

        // canDownload stays true except for enclosure items with no download, so menu_download is
        // shown only for those.
        if(canDownload)
            skipIds.add(R.id.menu_download);

        // When podcast downloads are off globally, every download control is hidden, whatever the
        // state.
        if(!app.metadata.MetadataSetting.IsAllowPodcastDownload){
            skipIds.add(R.id.menu_resume);
            skipIds.add(R.id.menu_pause);
            skipIds.add(R.id.menu_delete);
            skipIds.add(R.id.menu_media_download);
        }
        menuView.inflateMenu(R.menu.feeditem_context_menu, skipIds);

        if(app.themeManager.isDarkTheme()) {
            menuView.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            menuView.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }
        bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The sheet opens fully expanded and skips the collapsed state, so every entry
                // shows at once.
                BottomSheetDialog d = (BottomSheetDialog) dialogInterface;

                BottomSheetBehavior behavior = BottomSheetBehavior.from(d.findViewById(com.google.android.material.R.id.design_bottom_sheet));

                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        bottomSheetDialog.setContentView(menuView);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.show();
    }

    /**
     * Full reload. It resets paging, rebuilds the module, feed and metadata lookup tables, and
     * queries the first page. The result gets null slots plus a leading null and replaces or
     * creates the adapter.
     */
    public class ReloadTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            emptyView.setVisibility(View.GONE);

            showRefreshAfterDelay();

            // The reload refetches everything already shown. With 120 adapter entries, pageSize
            // becomes 120 and the next load-more starts at offset 120. Lists of 50 or fewer use
            // 50.
            pageIndex = 0;
            endReached = false;
            if (scrollListener != null) {
                scrollListener.reset();
            }
            if (adapter != null && adapter.getItemCount() > 50) {
                pageSize = adapter.getItemCount();
            } else {
                pageSize = 50;
            }
        }


        @Override
        public Void doInBackground(Void... params) {
            try {

                // Modules from the store are added over the existing map. The map is cleared only
                // when the store returns null.
                List<com.appyet.data.Module> modules = app.articleStore.getModules();
                if (modulesById == null) {
                    modulesById = new Hashtable<>();
                }
                if (modules != null) {
                    for (com.appyet.data.Module tmpModule : modules) {
                        modulesById.put(tmpModule.getModuleId(), tmpModule);
                    }
                } else {
                    modulesById.clear();
                }
                if (moduleId != null) {
                    module = modulesById.get(moduleId);
                } else {
                    module = null;
                }

                // The feed list and the feedsById map built below are also published on
                // app.feedCache for other screens.
                List<Feed> feeds =  app.articleStore.getFeeds();
                app.feedCache.feeds = feeds;

                if (feedsById == null) {
                    feedsById = new Hashtable<Long, Feed>();
                }


                if (app.feedCache.metadataFeedsById == null) {
                    app.feedCache.metadataFeedsById = new Hashtable<Long, MetadataModuleFeed>();
                } else {
                    app.feedCache.metadataFeedsById.clear();
                }

                if (feeds != null) {
                    for (Feed feed : feeds) {
                        feedsById.put(feed.getFeedId(), feed);

                        // Each feed is linked to the first metadata entry with the same guid. The
                        // map is cleared first, so feeds without metadata have no entry.
                        for (MetadataModuleFeed metadataModuleFeed : app.metadata.MetadataModuleFeeds) {
                            if (metadataModuleFeed.Guid.equals(feed.getGuid())) {
                                app.feedCache.metadataFeedsById.put(feed.getFeedId(), metadataModuleFeed);
                                break;
                            }
                        }


                    }
                } else {
                    feedsById.clear();
                }

                app.feedCache.feedsById = feedsById;


                switch (displayType) {
                    case Media:
                    case Module:
                        // pageIndex was set to 0 in onPreExecute, so each limit here works out to
                        // pageSize rows from offset 0.
                        items = app.articleStore.getModuleItems(moduleId, (pageIndex + 1) * pageSize, 0);
                        break;
                    case FeedGroup:
                        FeedGroupData feedGroupData = new com.google.gson.Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                        if (feedGroupData != null) {
                            List<Long> feedIds = feedGroupData.feedIds;
                            if (feedIds != null && feedIds.size() > 0) {
                                items = app.articleStore.getFeedGroupItems(feedGroupData, (pageIndex + 1) * pageSize, 0);
                            }
                        }
                        break;
                    case All:
                        items = app.articleStore.getAllItems(pageSize * (pageIndex + 1), 0);
                        break;
                    case Search:
                        items = app.articleStore.searchItems(searchTerm, (pageIndex + 1) * pageSize, 0);
                        break;
                    case FeedQuery:
                        items = app.feedCache.getQueryItems(module, (pageIndex + 1) * pageSize, 0);
                        break;
                    case Download:
                        items = app.articleStore.getItemsWhere("EnclosureLink is not null AND IsDeleted = 0", collectDownloadIds(), (pageIndex + 1) * pageSize, 0);
                        break;
                    case Preview:
                        // A preview fetches the link live instead of reading the store. It tries
                        // RSS, then Atom, then RDF, each only when the previous result is missing
                        // or Failed, and tags the feed type of whichever succeeds.
                        Feed feed = new Feed();
                        feed.setLink(previewLink);

                        try {
                            // try RSS, then Atom, then RDF
                            FeedResult result = new RssFetcher(app).fetch(feed);
                            if (result != null && result.getStatus() == FeedResult.Status.Success)
                                result.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
                            if (result == null || result.getStatus() == FeedResult.Status.Failed) {
                                result = new AtomFetcher(app).fetch(feed);
                                if (result != null && result.getStatus() == FeedResult.Status.Success)
                                    result.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                            }
                            if (result == null || result.getStatus() == FeedResult.Status.Failed) {
                                result = new RdfFetcher(app).fetch(feed);
                                if (result != null && result.getStatus() == FeedResult.Status.Success)
                                    result.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                            }


                            if (result == null || result.getStatus() == FeedResult.Status.Failed || result.getFeed() == null || result.getFeed().getFeedItems() == null) {
                                // A preview that fails or has no items returns early, before the
                                // leading null is added.
                                return null;
                            }

                            // A NoChange result also returns early, so the list is left without
                            // items.
                            if (result.getStatus() == FeedResult.Status.NoChange) {
                                return null;
                            }

                            items = result.getFeed().getFeedItems();
                            module = new com.appyet.data.Module();

                            //feed
                            Feed tmpFeed = new Feed();
                            // The preview gets a stand-alone feed with id -1, stored in feedsById,
                            // and its items are numbered 0, 1, 2 and so on, prepared and processed
                            // like synced items but not saved.
                            tmpFeed.setFeedId(-1L);
                            tmpFeed.setLink(previewLink);
                            tmpFeed.setTitle(previewTitle);
                          if(previewImages != null && previewImages.size() > 0) {
                            tmpFeed.setImageLink(previewImages.get(0));
                            }
                            app.feedCache.feedsById.put(tmpFeed.getFeedId(), tmpFeed);


                            //items
                            long tmpFeedItemId = 0;
                            for (FeedItem feedItem : items) {
                                feedItem.setFeed(tmpFeed);
                                feedItem.setFeedItemId(tmpFeedItemId);
                                app.syncManager.prepareFeedItem(tmpFeed, feedItem);
                                ++tmpFeedItemId;
                            }
                            app.syncManager.processFeedItems(items, false);
                        } catch (Exception ex) {
                            AppLog.error(ex);
                        }
                        break;
                    default:
                        break;

                }


                // From here on every source has a non-null list. A source that gave nothing
                // becomes an empty list.
                if (items == null) {
                    items = new ArrayList<FeedItem>();
                }
                loadedCount = items.size();

                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        // Every item's flag is reset to None before the list reaches the adapter.
                        items.get(i).setFlag(FeedItem.FlagEnum.None);
                    }
                }

                if (!app.adsDisabled) {
                    insertAdSlots(items, false, false);
                }
                // The leading null goes in after the slots, so every slot index from insertAdSlots
                // moves up by one.
                items.add(0, null);


            } catch (Exception ex) {
                AppLog.error(ex);
            }


            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }

                resetRefreshCounter();


                if (!(getParentFragment() instanceof TabParentFragment)) {
                    updateTitle();
                }

                // A missing or detached adapter is created through applyLayout. An attached
                // adapter just takes the new list.
                if (adapter == null || recyclerView.getAdapter() == null) {
                    applyLayout(true, items, false, false);
                } else {
                    adapter.setItems(items);
                }



                // A count of 1 is only the leading null added in doInBackground; a failed preview
                // returns before adding it, leaving 0.
                if (adapter.getItemCount() <= 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                AppLog.error(e);
            }

            // Cleared last so that reloadItems can start a new reload.
            loadTask = null;
        }
    }

    /**
     * Refreshes the state of the rows already loaded, without changing which rows are shown. Only
     * rows whose stored copy differs take the changes, and the list is redrawn only if any did.
     */
    public class UpdateItemsTask extends BackgroundTask<Void, Void, Void> {

        public List<FeedItem> items;
        public Hashtable<Long, FeedItem> itemsById;
        public boolean changed;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            emptyView.setVisibility(View.GONE);

            showRefreshAfterDelay();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // The store returns fresh copies of the adapter's current items, indexed here by
                // feed item id.
                items = app.articleStore.refreshItems(adapter.getItems());
                itemsById = new Hashtable<Long, FeedItem>();
                for (FeedItem item : items)
                    itemsById.put(item.getFeedItemId(), item);

                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem tmpItem = adapter.getItem(i);
                    if (tmpItem == null || tmpItem.getFeedItemId() == null || tmpItem.getFeedItemId() < 0)
                        continue;
                    FeedItem newItem = itemsById.get(tmpItem.getFeedItemId());
                    if (newItem != null) {
                        // compare decides whether a row differs. applyChange copies the new values
                        // into the adapter's own object, so positions and paging are kept.
                        if (!newItem.compare(tmpItem, app)) {
                            tmpItem.applyChange(newItem);
                            changed = true;
                        }
                    }
                }
            } catch (Exception e) {
                AppLog.error(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) {
                    return;
                }

                resetRefreshCounter();

                if (!(getParentFragment() instanceof TabParentFragment)) {
                    updateTitle();
                }

                if (adapter != null && recyclerView.getAdapter() != null && changed) {
                    adapter.notifyDataSetChanged();
                }

                // A count of 1 is only the leading null, so the empty view is shown.
                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }

                // Reapplies the layout without a new adapter or manager, which refreshes the
                // background for the current theme.
                applyLayout(false, null, false, false);

            } catch (Exception e) {
                AppLog.error(e);
            }

            updateTask = null;
        }
    }

    /**
     * The title prefers the search term, then the preview title, then the module name through
     * TitleUtils. It changes only when onResume has found the app-bar search view.
     */
    public void updateTitle() {
        try {
            if (appBarSearchView != null) {
                if (!TextUtils.isEmpty(searchTerm)) {
                    mainActivity.setToolbarTitle(this.searchTerm);
                }else if (!TextUtils.isEmpty(previewTitle)) {
                    mainActivity.setToolbarTitle(previewTitle);
                }else if (module != null) {
                    String title = TitleUtils.resolveTitle(app , module.getName() );
                    mainActivity.setToolbarTitle(title);
                }
            }
        } catch (Exception ex) {
            // Exceptions without a message are dropped without logging.
            if (ex.getMessage() != null) {
                AppLog.error(ex);
            }
        }
    }

    /**
     * The spinner shows only if a task is still pending after 500 ms. A task that calls
     * resetRefreshCounter within 500 ms leaves the count at 0, so the spinner never appears.
     */
    public final void showRefreshAfterDelay() {
        pendingRefreshes++;
        swipeRefresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pendingRefreshes > 0)
                    swipeRefresh.setRefreshing(true);
            }
        }, 500);
    }

    /**
     * Only turns the spinner off when it is on.
     */
    private void stopRefreshing() {
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    public final void openArticle(int position) {
        // The host gets the adapter's own list, null entries included, plus the paging state. The
        // tapped position is passed unchanged.
        listener.onArticleSelected(adapter.getItems(), module, displayType, searchTerm, pageIndex, endReached, position,  moduleId);
    }

   /**
    * Deactivates this module and cleans up the store in the background, then pops the back stack
    * to leave the screen.
    */
   public class  UnsubscribeTask extends BackgroundTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public Void doInBackground(Void... arg0) {
            app.articleStore.setModuleActive(moduleId, false);
            app.articleStore.cleanUp();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }

            // Runs only while the fragment is still added, because it uses the activity's fragment
            // manager.
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }
}

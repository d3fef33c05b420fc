/*
 * Drives ExoPlayer downloads of a Videos item through its bottom-sheet menu against the stub feed
 * server: starting one, listing it under Downloads, pausing, resuming and deleting it, and the
 * row's progress text. Each test opens Videos, takes the item at position 1 and reads its Download
 * from the tracker by media URL. menu() collects the sheet's download entries, so a test can check
 * which ones show in each state and tap one by label.
 */
package com.appyet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;
import com.health.tv.malayalam.R;

import app.feed.list.FeedArticleListFragment;

import bottomsheet.MenuSheetView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stub.FeedServer;

public class DownloadTest extends AppTestBase {
    /**
     * Only rows with one of these labels count as download entries; other sheet rows are left out.
     */
    private static final List<String> ENTRIES = List.of("Download", "Pause", "Resume", "Delete download");
    private FeedArticleListFragment list;
    private FeedItem item;

    /** Robolectric's network is not validated; downloads wait for one that is, as the system announces it. */
    @Before
    public void validateNetwork() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // Callbacks registered before this point are told of the change directly.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(connectivity.getActiveNetwork(), capabilities);
        }
    }

    @After
    public void release() {
        // holdMedia is static, so it is cleared after every test, including one that failed while
        // the media was held.
        FeedServer.holdMedia = false;
    }

    private void openVideos() {
        waitFor(() -> app.getSyncState() == 0);
        openDrawer("Videos");
        list = content();
        // Position 0 holds no item, so more than one row means at least one item is loaded.
        waitFor(() -> list.adapter != null && list.adapter.getItemCount() > 1);
        item = list.adapter.getItem(1);
    }

    private Download download() {
        return ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(item.getMediaUrl());
    }

    /**
     * download() is null until the tracker knows of the item's download, and is null again after
     * it is deleted.
     */
    private void waitForState(int state) {
        waitFor(() -> download() != null && download().state == state);
    }

    /** The download entries of the item's bottom-sheet menu. */
    private List<TextView> menu() {
        list.showItemMenu(1);
        idle();
        // A breadth-first walk: the list grows while it is read, with each ViewGroup's children
        // appended to be visited later, so every view under the dialog's decor view gets checked.
        List<View> views = new ArrayList<>(List.of(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        for (int i = 0; i < views.size(); i++) {
            if (!(views.get(i) instanceof ViewGroup)) {
                continue;
            }
            for (int j = 0; j < ((ViewGroup) views.get(i)).getChildCount(); j++) {
                views.add(((ViewGroup) views.get(i)).getChildAt(j));
            }
        }
        List<TextView> rows = new ArrayList<>();
        for (View view : views) {
            // The kept rows follow the sheet's order, so a test can compare the exact list of
            // labels.
            if (view.getParent() instanceof MenuSheetView && ENTRIES.contains(((TextView) view).getText().toString())) {
                rows.add((TextView) view);
            }
        }
        return rows;
    }

    private List<String> texts(List<TextView> rows) {
        List<String> texts = new ArrayList<>();
        rows.forEach(row -> texts.add(row.getText().toString()));
        return texts;
    }

    private void choose(String entry) {
        List<TextView> rows = menu();
        // A missing entry makes indexOf give -1 and get throw, failing the test.
        rows.get(texts(rows).indexOf(entry)).performClick();
        idle();
    }

    @Test
    public void downloadFromTheMenuStoresTheFile() {
        openVideos();
        choose("Download");
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Downloading: " + item.getTitle(), snackbar.getText().toString());
        waitForState(Download.STATE_COMPLETED);
        // The completed download holds 4096 bytes, the size this test expects from the stub.
        assertEquals(4096, download().getBytesDownloaded());
    }

    @Test
    public void theDownloadListListsTheDownload() {
        openVideos();
        choose("Download");
        waitForState(Download.STATE_COMPLETED);
        openDrawer("Downloads");
        FeedArticleListFragment downloads = content();
        waitFor(() -> downloads.adapter != null && downloads.adapter.getItemCount() > 1);
        List<String> titles = new ArrayList<>();
        // Null rows are slots with no item; they are mapped to null and then dropped.
        downloads.adapter.getItems().forEach(row -> titles.add(row == null ? null : row.getTitle()));
        titles.removeIf(title -> title == null);
        assertEquals(List.of(item.getTitle()), titles);
        // The layout menu item is hidden in the Downloads list.
        assertFalse(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_layout).isVisible());
    }

    @Test
    public void pauseResumeAndDeleteChangeTheStateAndTheMenu() {
        // With holdMedia set, the test expects the download to stay unfinished, so the in-progress
        // menus can be seen; clearing it lets the download complete.
        FeedServer.holdMedia = true;
        openVideos();
        assertEquals(List.of("Download"), texts(menu()));
        choose("Download");
        waitForState(Download.STATE_DOWNLOADING);
        // Menu by state: none yet gives Download; downloading gives Pause and Delete; stopped
        // gives Resume and Delete; completed gives Delete only.
        assertEquals(List.of("Pause", "Delete download"), texts(menu()));
        choose("Pause");
        waitForState(Download.STATE_STOPPED);
        assertEquals(List.of("Resume", "Delete download"), texts(menu()));
        choose("Resume");
        FeedServer.holdMedia = false;
        waitForState(Download.STATE_COMPLETED);
        assertEquals(List.of("Delete download"), texts(menu()));
        choose("Delete download");
        waitFor(() -> download() == null);
    }

    @Test
    public void theProgressPollUpdatesTheRow() {
        FeedServer.holdMedia = true;
        openVideos();
        choose("Download");
        waitFor(() -> download() != null && download().getPercentDownloaded() == 50);
        // One more second of main-looper time lets the progress poll rebind the row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView status = list.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.feeditem_status);
        assertEquals("Downloading 50%", status.getText().toString());
    }
}

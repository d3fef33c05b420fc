package com.appyet.manager;

import android.view.View;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;

/** The player bar of the main screen, and the enclosure downloads. */
public class MediaManager {
    private final ApplicationContext app;
    public View playerBar;

    public MediaManager(ApplicationContext app) {
        this.app = app;
    }

    /** The bar shows only while an item plays. */
    public void showPlayerBar() {
        if (playerBar != null && app.playingFeedItemId != null) {
            playerBar.setVisibility(View.VISIBLE);
        }
    }

    public void hidePlayerBar() {
        if (playerBar != null) {
            playerBar.setVisibility(View.GONE);
        }
    }

    /** Downloads are requested under the item's id; a stop reason stops one until it is cleared. */
    public void pauseDownload(FeedItem item) {
        downloads().setStopReason(String.valueOf(item.getFeedItemId()), 1);
    }

    public void resumeDownload(FeedItem item) {
        downloads().setStopReason(String.valueOf(item.getFeedItemId()), Download.STOP_REASON_NONE);
    }

    public void deleteDownload(FeedItem item) {
        downloads().removeDownload(String.valueOf(item.getFeedItemId()));
    }

    private DownloadManager downloads() {
        return ExoDownLoadManger.getSingle().getDownloadManager();
    }
}

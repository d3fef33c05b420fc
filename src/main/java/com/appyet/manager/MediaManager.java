package com.appyet.manager;

import android.view.View;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;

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

    public void pauseDownload(FeedItem item) {
    }

    public void resumeDownload(FeedItem item) {
    }

    public void deleteDownload(FeedItem item) {
    }
}

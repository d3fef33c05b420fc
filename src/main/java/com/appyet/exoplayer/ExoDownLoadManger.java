/*
 * Builds the app's single ExoPlayer DownloadManager and its DownloadTracker. One database provider
 * serves both the download index and a cache in the downloads folder under the app's files
 * directory, which NoOpCacheEvictor never trims. init must run before getSingle, which returns
 * null until then.
 */
package com.appyet.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

/** The app's ExoPlayer download manager: enclosures go to a cache in the app's files, never evicted. */
public class ExoDownLoadManger {
    private static ExoDownLoadManger single;

    private final DownloadManager downloadManager;
    private final DownloadTracker downloadTracker;

    private ExoDownLoadManger(Context context) {
        StandaloneDatabaseProvider database = new StandaloneDatabaseProvider(context);
        SimpleCache cache = new SimpleCache(new File(context.getFilesDir(), "downloads"), new NoOpCacheEvictor(), database);
        // Runnable::run is the executor handed to the manager, so any work it submits there runs
        // on the submitting thread rather than on a pool.
        downloadManager = new DownloadManager(context, database, cache, new DefaultHttpDataSource.Factory(), Runnable::run);
        // The tracker is built before resumeDownloads, so its listener is registered before the
        // resumed downloads report changes.
        downloadTracker = new DownloadTracker(downloadManager);
        downloadManager.resumeDownloads();
    }

    /** Called once, as the app starts. */
    public static void init(Context context) {
        single = new ExoDownLoadManger(context);
    }

    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    public DownloadTracker getExoDownloadTracker() {
        return downloadTracker;
    }
}

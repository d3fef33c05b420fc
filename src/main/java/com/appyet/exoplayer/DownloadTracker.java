package com.appyet.exoplayer;

import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.util.Util;

import app.feed.util.AppLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The downloads that ExoPlayer's DownloadManager knows, by media URI: read from its index at the
 * start, then kept up to date from its listener. Lists read the map on worker threads.
 */
public class DownloadTracker {
    private final DownloadManager downloadManager;
    private final Map<Uri, Download> downloads = new ConcurrentHashMap<>();

    public DownloadTracker(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
        downloadManager.addListener(new DownloadManager.Listener() {
            @Override
            public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
                downloads.put(download.request.uri, download);
            }

            @Override
            public void onDownloadRemoved(DownloadManager manager, Download download) {
                downloads.remove(download.request.uri);
            }
        });
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                downloads.put(cursor.getDownload().request.uri, cursor.getDownload());
            }
        } catch (Exception e) {
            AppLog.error(e);
        }
    }

    public Map<Uri, Download> getDownloads() {
        return downloads;
    }

    public Download getDownload(Uri uri) {
        return uri == null ? null : downloads.get(uri);
    }

    /**
     * Queues the download of a progressive enclosure under the given id. Such media needs no
     * track choice, so fragmentManager, extension and renderersFactory are not used.
     */
    public void download(FragmentManager fragmentManager, String id, String title, Uri uri, String extension,
                         RenderersFactory renderersFactory) {
        downloadManager.addDownload(new DownloadRequest.Builder(id, uri).setData(Util.getUtf8Bytes(title)).build());
    }
}

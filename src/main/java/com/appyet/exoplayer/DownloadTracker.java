package com.appyet.exoplayer;

import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;

import java.util.HashMap;
import java.util.Map;

/** The downloads that ExoPlayer's DownloadManager knows, by media URI. */
public class DownloadTracker {
    public Map<Uri, Download> getDownloads() {
        return new HashMap<>();
    }

    public Download getDownload(Uri uri) {
        return null;
    }

    public void download(FragmentManager fragmentManager, String id, String title, Uri uri, String extension,
                         RenderersFactory renderersFactory) {
    }
}

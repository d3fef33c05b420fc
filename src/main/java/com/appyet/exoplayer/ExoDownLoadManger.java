package com.appyet.exoplayer;

/** The app's ExoPlayer download manager. */
public class ExoDownLoadManger {
    private static ExoDownLoadManger single;

    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadTracker getExoDownloadTracker() {
        return null;
    }
}

/*
 * App-wide switches read from metadata.json; each defaults to false.
 */
package com.appyet.metadata;

public class MetadataSetting {
    public boolean IsAllowHideRead;
    public boolean IsAllowDelete;
    public boolean IsAllowSwitchLayout;
    public boolean IsAllowPodcastDownload;
}

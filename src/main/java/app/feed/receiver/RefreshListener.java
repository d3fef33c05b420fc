/*
 * Callback through which DownloadReceiver passes on each broadcast Intent.
 */
package app.feed.receiver;

import android.content.Intent;

public interface RefreshListener {
    void onPushEvent(Intent intent);
}

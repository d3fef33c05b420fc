/*
 * Forwards each broadcast it receives, unchanged, to the RefreshListener given at construction;
 * the code that registers it chooses which broadcasts arrive.
 */
package app.feed.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands the app's refresh broadcasts to a list. */
public class DownloadReceiver extends BroadcastReceiver {
    private final RefreshListener listener;

    public DownloadReceiver(RefreshListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onPushEvent(intent);
    }
}

/*
 * Static wrappers over android.util.Log that write every entry under one shared tag.
 */
package app.feed.util;

import android.util.Log;

/** The app's log. */
public class AppLog {
    private static final String TAG = "App";

    public static void error(Throwable t) {
        // String.valueOf passes "null" instead of a null message when the throwable has none.
        Log.e(TAG, String.valueOf(t.getMessage()), t);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}

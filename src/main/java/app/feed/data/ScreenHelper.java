package app.feed.data;

import android.app.Activity;

/** The screen width in dp, read again when the configuration changes. */
public class ScreenHelper {
    public static int widthDp;

    public static void update(Activity activity) {
        widthDp = activity.getResources().getConfiguration().screenWidthDp;
    }
}

package app.feed.common;

import android.content.Context;
import android.text.TextUtils;

import com.health.tv.malayalam.R;

public class TitleUtils {
    /** A module's title: its name, or the app's name when it has none. */
    public static String resolveTitle(Context context, String name) {
        return TextUtils.isEmpty(name) ? context.getString(R.string.app_name) : name;
    }
}

package app.core.util;

import android.graphics.Color;

public class ColorUtils {
    /** White when it contrasts with the colour (#RRGGBB), else black. */
    public static int getContrastColor(String color) {
        return getContrastColor(Color.parseColor(color));
    }

    /** White when it contrasts with the colour, else black. */
    public static int getContrastColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }
}

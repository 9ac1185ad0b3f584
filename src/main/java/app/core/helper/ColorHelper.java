package app.core.helper;

import android.graphics.Color;

public class ColorHelper {

    /**
     * The colour for icons and text drawn on the given background colour: white on a dark one,
     * black on a light one.
     */
    public static int getContrastColor(String backgroundColor) {
        int color = Color.parseColor(backgroundColor);
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance < 0.5 ? Color.WHITE : Color.BLACK;
    }
}

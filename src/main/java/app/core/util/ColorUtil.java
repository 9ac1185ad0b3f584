package app.core.util;

import android.graphics.Color;

public class ColorUtil {

    /**
     * The colour with each channel lowered by the given fraction (0.2 makes it 20% darker).
     */
    public static int darken(int color, double fraction) {
        double factor = 1 - fraction;
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * factor), (int) (Color.green(color) * factor), (int) (Color.blue(color) * factor));
    }
}

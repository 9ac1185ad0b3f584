package app.core.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class MenuItemUtil {

    /**
     * Tints the item's icon with a colour resource. An item without an icon is left alone.
     */
    public static void tintIcon(Context context, MenuItem item, int colorResId) {
        Drawable icon = item.getIcon();
        if (icon == null)
            return;
        Drawable wrapped = DrawableCompat.wrap(icon.mutate());
        DrawableCompat.setTint(wrapped, ContextCompat.getColor(context, colorResId));
        item.setIcon(wrapped);
    }
}

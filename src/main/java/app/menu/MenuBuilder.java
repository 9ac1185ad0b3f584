package app.menu;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of a menu resource, for screens that list them themselves (such as a bottom sheet),
 * and the listener their clicks go to.
 */
public class MenuBuilder {
    public final Menu menu;
    public OnMenuItemClickListener onMenuItemClickListener;

    public MenuBuilder(Context context, int menuRes) {
        menu = new androidx.appcompat.view.menu.MenuBuilder(context);
        new MenuInflater(context).inflate(menuRes, menu);
    }

    public List<MenuItem> getVisibleItems() {
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                items.add(menu.getItem(i));
            }
        }
        return items;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        this.onMenuItemClickListener = onMenuItemClickListener;
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }
}

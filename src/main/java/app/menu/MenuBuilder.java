package app.menu;

import android.view.MenuItem;

public class MenuBuilder {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }
}

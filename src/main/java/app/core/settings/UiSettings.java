package app.core.settings;

import android.content.Context;

public class UiSettings {
    public static final String KEY_SEARCH_MODE = "search_mode";

    public final Context context;

    public UiSettings(Context context) {
        this.context = context;
    }

    /**
     * 1: search from the action bar's search item; 2: also from the app bar's search box.
     */
    public int getSearchMode() {
        return Settings.of(context).getInt(KEY_SEARCH_MODE, 1);
    }
}

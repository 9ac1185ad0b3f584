/*
 * Reads the dark theme switch from settings, false when unset, and holds one ThemeSettings whose
 * colour strings start at fixed defaults.
 */
package app.core.settings;

import android.content.Context;

public class ThemeManager {
    public static final String KEY_DARK_THEME = "dark_theme";

    public final Context context;
    /**
     * getThemeSettings returns this same mutable instance every time, so a change made by one
     * caller is seen by all.
     */
    public final ThemeSettings themeSettings = new ThemeSettings();

    public ThemeManager(Context context) {
        this.context = context;
    }

    public boolean isDarkTheme() {
        return Settings.of(context).getBoolean(KEY_DARK_THEME, false);
    }

    public ThemeSettings getThemeSettings() {
        return themeSettings;
    }

    /**
     * Colours of the app's chrome, as colour strings.
     */
    public static class ThemeSettings {
        public String ActionBarBgColor = "#1565C0";
        public String FloatActionButtonBgColor = "#FF5722";
    }
}

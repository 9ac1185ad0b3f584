/*
 * Every settings class reads and writes through this one private preferences file.
 */
package app.core.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preferences file.
 */
public class Settings {
    public static final String FILE = "settings";

    public static SharedPreferences of(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }
}

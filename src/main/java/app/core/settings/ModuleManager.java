/*
 * Reads the module id and server URL from settings, defaulting to 1 and DEFAULT_SERVER_URL. The
 * current module id is kept only in memory and starts at -1.
 */
package app.core.settings;

import android.content.Context;

/**
 * The forum module's id and server address, both settings, and the module in use.
 */
public class ModuleManager {
    public static final String KEY_MODULE_ID = "forum_module_id";
    public static final String KEY_SERVER_URL = "forum_server_url";
    /**
     * Ends with a slash because ForumApi appends "xmlrpc" directly after it; a configured URL
     * needs the same trailing slash.
     */
    public static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8765/";

    public final Context context;
    public long currentModuleId = -1;

    public ModuleManager(Context context) {
        this.context = context;
    }

    public long getDefaultModuleId() {
        return Settings.of(context).getLong(KEY_MODULE_ID, 1);
    }

    public String getServerUrl() {
        return Settings.of(context).getString(KEY_SERVER_URL, DEFAULT_SERVER_URL);
    }

    public void setCurrentModule(long moduleId) {
        currentModuleId = moduleId;
    }
}

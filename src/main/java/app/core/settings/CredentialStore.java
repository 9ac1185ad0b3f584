/*
 * Keeps credentials in the shared settings file under keys ending in the module id: for module 3,
 * "user_name_3" and "password_3". The getters return null when nothing is saved.
 */
package app.core.settings;

import android.content.Context;

import app.core.data.forum.ForumModule;

/**
 * The user name and password of each forum module.
 */
public class CredentialStore {
    public final Context context;

    public CredentialStore(Context context) {
        this.context = context;
    }

    public String getUserName(ForumModule module) {
        return Settings.of(context).getString("user_name_" + module.id, null);
    }

    public String getPassword(ForumModule module) {
        return Settings.of(context).getString("password_" + module.id, null);
    }

    public void save(ForumModule module, String userName, String password) {
        // Both values are written in one edit. apply updates memory at once and writes the file in
        // the background.
        Settings.of(context).edit().putString("user_name_" + module.id, userName).putString("password_" + module.id, password).apply();
    }
}

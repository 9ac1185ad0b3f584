/*
 * Sign-in form with its own layout and button. The background call logs in with the entered name
 * and password. Only on success does it store them for the module and load the module's session.
 * All of this happens before the result reaches onPostExecute.
 */
package com.wellaren.activity.forum;

import android.widget.EditText;

import com.world.news.latest_news.R;

import java.util.concurrent.Callable;

import app.core.api.ForumHelper;
import app.core.data.forum.ForumModule;

/**
 * Signs in with a user name and password; a success stores them for the module and opens its
 * session.
 */
public class ForumSignInActivity extends ForumFormActivity {

    @Override
    public int getLayoutId() {
        return R.layout.forum_sign_in;
    }

    @Override
    public int getSubmitButtonId() {
        return R.id.sign_in;
    }

    @Override
    public Callable<ForumHelper.ActionResult> prepareCall() {
        final String userName = text(R.id.user_name);
        // The password is not trimmed, unlike the user name, so leading and trailing spaces are
        // kept.
        final String password = ((EditText) findViewById(R.id.password)).getText().toString();
        return new Callable<ForumHelper.ActionResult>() {
            @Override
            public ForumHelper.ActionResult call() throws Exception {
                ForumHelper.ActionResult result = appContext.forumManager.login(userName, password);
                // Saving and loading the session run off the main thread, before onSuccess runs
                // and the screen finishes.
                if (result.success) {
                    ForumModule module = appContext.forumManager.getModule(moduleId);
                    appContext.credentialStore.save(module, userName, password);
                    appContext.forumManager.loadSession(moduleId);
                }
                return result;
            }
        };
    }
}

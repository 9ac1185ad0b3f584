/*
 * Form that starts a conversation: prepareCall splits the recipients field and sends it, with the
 * subject and body, to the forum manager.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.view.View;

import com.world.news.latest_news.R;

import java.util.concurrent.Callable;

import app.core.api.ForumHelper;

/**
 * Starts a conversation with the recipients (user names, comma separated); a success sets
 * result 1, which reloads the box.
 */
public class ForumNewConversationActivity extends ForumFormActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the recipients field of the shared layout visible for this form.
        findViewById(R.id.recipients).setVisibility(View.VISIBLE);
    }

    @Override
    public Callable<ForumHelper.ActionResult> prepareCall() {
        // An empty field gives no recipients rather than one empty name. Otherwise the text is
        // split at commas with any spaces around them, so "ann , bob" gives "ann" and "bob".
        final String[] recipients = text(R.id.recipients).isEmpty() ? new String[0] : text(R.id.recipients).split("\\s*,\\s*");
        final String subject = text(R.id.subject);
        final String body = text(R.id.body);
        return new Callable<ForumHelper.ActionResult>() {
            @Override
            public ForumHelper.ActionResult call() throws Exception {
                return appContext.forumManager.newConversation(moduleId, recipients, subject, body);
            }
        };
    }
}

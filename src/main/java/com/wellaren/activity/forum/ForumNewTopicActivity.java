/*
 * Form that posts a new topic: the forum id comes from the intent, and the subject and body come
 * from the fields.
 */
package com.wellaren.activity.forum;

import com.world.news.latest_news.R;

import java.util.concurrent.Callable;

import app.core.api.ForumHelper;

/**
 * Posts a new topic in ARG_FORUM_ID; a success sets result 1, which reloads the list.
 */
public class ForumNewTopicActivity extends ForumFormActivity {

    @Override
    public Callable<ForumHelper.ActionResult> prepareCall() {
        // A missing ARG_FORUM_ID extra is passed on as null.
        final String forumId = getIntent().getStringExtra("ARG_FORUM_ID");
        final String subject = text(R.id.subject);
        final String body = text(R.id.body);
        return new Callable<ForumHelper.ActionResult>() {
            @Override
            public ForumHelper.ActionResult call() throws Exception {
                return appContext.forumManager.newTopic(moduleId, forumId, subject, body);
            }
        };
    }
}

/*
 * Search results screen. It hands the query and module to a topic list in search mode. When a
 * result is tapped, the list calls back here, and this screen opens the topic's URL with an
 * ACTION_VIEW intent.
 */
package com.wellaren.activity.forum;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.forum.ForumTopicFragment;
import com.world.news.latest_news.R;

import app.core.api.ForumHelper;
import app.core.constant.Constants;
import app.core.data.forum.ForumListItem;
import app.core.helper.ErrorReporter;

/**
 * Lists the topics matching ARG_SEARCH_QUERY in ARG_MODULE_ID's forums.
 */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.OnForumSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_search);
        String query = getIntent().getStringExtra("ARG_SEARCH_QUERY");
        setTitle(query);
        // This runs only on a first start, because after recreation the fragment manager restores
        // the list, and adding it again would show it twice.
        if (savedInstanceState == null) {
            Bundle bundle = new Bundle();
            // Module 0 is passed on when the intent carries none.
            bundle.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            bundle.putString("ARG_SEARCH_QUERY", query);
            bundle.putSerializable("ARG_DISPLAY_MODE", Constants.DisplayMode.Search);
            ForumTopicFragment fragment = new ForumTopicFragment();
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().add(R.id.search_content, fragment).commit();
        }
    }

    @Override
    public void onForumSelected(Long moduleId, String forumId, String topicId) {
        ApplicationContext appContext = (ApplicationContext) getApplicationContext();
        // The title and announcement flag come from the shared forumState.currentItem, so it must
        // hold the tapped row when this callback runs.
        ForumListItem item = appContext.forumState.currentItem;
        String url = ForumHelper.getTopicUrl(appContext.forumManager.getModule(moduleId), topicId, item.title, forumId, item.isAnnouncement);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception exception) {
            ErrorReporter.reportException(exception);
        }
    }
}

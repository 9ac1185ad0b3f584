/*
 * Starts with no content shown. On a fresh start, ConfigLoadTask loads the default module's config
 * in the background and then selects the first tab. Tab selection drives showEntry, which swaps in
 * a ForumRootFragment for one of LISTS or the conversation box, bringing both bars back into view.
 * Clicks from those fragments come back through the two listener methods, which build the site URL
 * and hand it to another app. toolbarVisible records the last requested toolbar state for
 * isToolbarVisible.
 */
package com.wellaren.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.forum.ForumConversationBoxFragment;
import com.wellaren.fragment.forum.ForumRootFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;
import com.world.news.latest_news.R;

import app.core.api.ForumHelper;
import app.core.constant.Constants;
import app.core.data.forum.ForumListItem;
import app.core.data.forum.ForumModule;
import app.core.helper.ErrorReporter;
import app.core.util.BackgroundTask;

/**
 * The launcher: a toolbar over the content, and a bottom bar with one entry for each topic list
 * that needs no forum, and one for the conversation box.
 */
public class MainActivity extends AppCompatActivity implements ForumTopicFragment.OnForumSelectedListener, ForumConversationBoxFragment.OnConversationClickListener {
    /**
     * The bottom bar's topic lists, in order; the entry after them is the conversation box.
     */
    public static final Constants.DisplayMode[] LISTS = {
            Constants.DisplayMode.Timeline, Constants.DisplayMode.Unread, Constants.DisplayMode.Subscribed,
            Constants.DisplayMode.Participated, Constants.DisplayMode.StartedBy, Constants.DisplayMode.RepliedBy
    };

    public ApplicationContext appContext;
    /**
     * Read once from the default module id setting; every entry and link uses this module.
     */
    public long moduleId;
    public View toolbarContainer;
    public TabLayout bottomBar;
    /**
     * Set as soon as a slide is requested, before the animation finishes.
     */
    public boolean toolbarVisible = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = appContext.moduleManager.getDefaultModuleId();
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        toolbarContainer = findViewById(R.id.toolbar_container);

        bottomBar = findViewById(R.id.bottom_bar);
        appContext.bottomBarController.attach(bottomBar);
        // Tabs are added unselected, so nothing shows until ConfigLoadTask selects the first one.
        // main_entries must hold LISTS.length + 1 items for the positions to map onto LISTS and
        // the conversation box.
        for (String entry : getResources().getStringArray(R.array.main_entries)) {
            bottomBar.addTab(bottomBar.newTab().setText(entry), false);
        }
        bottomBar.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showEntry(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Only a fresh start loads the config and selects a tab. After recreation, the fragment
        // manager restores the fragment that was showing.
        if (savedInstanceState == null) {
            new ConfigLoadTask().execute();
        }
    }

    /**
     * Puts the bottom bar's entry at that index in place.
     */
    public void showEntry(int index) {
        Fragment fragment;
        Bundle bundle = new Bundle();
        bundle.putLong("ARG_MODULE_ID", moduleId);
        // For example, index 2 opens the Subscribed list, and index 6, one past LISTS, opens the
        // conversation box.
        if (index < LISTS.length) {
            fragment = new ForumRootFragment();
            bundle.putSerializable("ARG_DISPLAY_MODE", LISTS[index]);
            ForumModule module = appContext.forumManager.getModule(moduleId);
            // The saved user name may be null when none is stored.
            bundle.putString("ARG_USER_NAME", appContext.credentialStore.getUserName(module));
        } else {
            fragment = new ForumConversationBoxFragment();
        }
        fragment.setArguments(bundle);
        // Each switch brings both bars back into view, even if they had been hidden.
        showToolbar(null);
        appContext.bottomBarController.show();
        // commitAllowingStateLoss lets this run from onPostExecute after the activity's state is
        // saved, where commit would throw IllegalStateException.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content, fragment)
                .setPrimaryNavigationFragment(fragment)
                .commitAllowingStateLoss();
    }

    public boolean isToolbarVisible() {
        return toolbarVisible;
    }

    public void hideToolbar(Runnable endAction) {
        toolbarVisible = false;
        // Moves the container up by its own height, so it sits just above the top edge.
        slideToolbar(-toolbarContainer.getHeight(), endAction);
    }

    public void showToolbar(Runnable endAction) {
        toolbarVisible = true;
        slideToolbar(0, endAction);
    }

    public void slideToolbar(float translationY, Runnable endAction) {
        // withEndAction runs the action only after the slide completes.
        if (endAction == null)
            toolbarContainer.animate().translationY(translationY);
        else
            toolbarContainer.animate().translationY(translationY).withEndAction(endAction);
    }

    @Override
    public void onForumSelected(Long moduleId, String forumId, String topicId) {
        ForumListItem item = appContext.forumState.currentItem;
        ForumModule module = appContext.forumManager.getModule(moduleId);
        // With no current item, the title passed is null and the announcement flag is false.
        openPage(ForumHelper.getTopicUrl(module, topicId, item == null ? null : item.title, forumId, item != null && item.isAnnouncement));
    }

    @Override
    public void onConversationClick(Long moduleId, String conversationId) {
        openPage(ForumHelper.getConversationUrl(appContext.forumManager.getModule(moduleId), conversationId));
    }

    public void openPage(String url) {
        try {
            // If no app handles the URL, startActivity throws ActivityNotFoundException, which is
            // logged here instead of crashing the activity.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception exception) {
            ErrorReporter.reportException(exception);
        }
    }

    /**
     * Loads the module's config and forums before the first list, so its menu knows what the
     * forum allows; the list shows its own error when the server can't be reached.
     */
    public class ConfigLoadTask extends BackgroundTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Runs off the main thread because loadConfig makes two blocking XML-RPC calls.
                appContext.forumManager.loadConfig(moduleId);
            } catch (Exception exception) {
                ErrorReporter.reportException(exception);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread whether or not loading succeeded. Selecting the first tab
            // fires onTabSelected, which shows the Timeline list.
            bottomBar.selectTab(bottomBar.getTabAt(0));
        }
    }
}

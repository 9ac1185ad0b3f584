package com.wellaren.activity;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.wellaren.ForumAppTestCase;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.fragment.forum.ForumBrowseFragment;
import com.wellaren.fragment.forum.ForumConversationBoxFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;
import com.world.news.latest_news.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import app.core.constant.Constants;
import app.core.settings.Settings;
import app.core.settings.UiSettings;
import app.core.util.BackgroundTask;
import stubs.app.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Uses the activity, app and server fields and the helpers signInAs, startMain, openEntry, rows,
 * loaded, layOut and scrollToEnd from ForumAppTestCase.
 */
public class MainActivityTest extends ForumAppTestCase {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void eachBottomBarEntryListsItsData() throws Exception {
        // Walks the bottom-bar entries from 0 to 6 in order with alice signed in. Entries 1, 4 and
        // 5 are checked both for a topic that must appear and for one that must not, so the test
        // fails if one list shows another entry's topics.
        signInAs("alice");
        assertEquals("Crash when rotating the screen", rows(startMain()).get(0));
        List<String> unread = rows(openEntry(1));
        assertTrue(unread.contains("Startup time") && !unread.contains("First impressions"));
        // Entry 2 is the only list compared whole, and it puts its forum rows before its topic
        // rows.
        assertEquals(Arrays.asList("forum Discussion", "forum Bug reports", "Battery usage on older phones", "Cannot sign in"), rows(openEntry(2)));
        assertTrue(rows(openEntry(3)).contains("Sync across devices"));
        List<String> started = rows(openEntry(4));
        assertTrue(started.contains("First impressions") && !started.contains("Dark theme contrast"));
        List<String> replied = rows(openEntry(5));
        assertTrue(replied.contains("Sync across devices") && !replied.contains("Holiday meetup"));

        // The box fragment replaces main_content after the tab switch, and its adapter can still
        // be null, so both are polled before use.
        activity.bottomBar.getTabAt(6).select();
        assertTrue(AppHost.runUntil(() -> box() != null && box().adapter != null));
        ForumConversationBoxFragment box = box();
        // Row 0 is built straight from the adapter with getView, without laying out the list, so
        // its texts come from the adapter alone.
        assertEquals(3, box.adapter.getCount());
        View row = box.adapter.getView(0, null, box.listView);
        assertEquals("bob", ((TextView) row.findViewById(R.id.conversationauthor)).getText().toString());
        assertEquals("Camera settings question", ((TextView) row.findViewById(R.id.conversationtitle)).getText().toString());
        // alice's icon is a teal data: URI image: her row shows it once Fresco has decoded it.
        layOut(box.listView);
        // Child order puts header rows first, so adding getHeaderViewsCount() skips them, and the
        // + 1 picks the second conversation row.
        View alice = box.listView.getChildAt(box.listView.getHeaderViewsCount() + 1);
        assertEquals("alice", ((TextView) alice.findViewById(R.id.conversationauthor)).getText().toString());
        assertTrue(AppHost.runUntil(() -> AppHost.shows(alice.findViewById(R.id.usericon), 0xFF00897B)));
    }


    /**
     * Returns the fragment in main_content only while it is the conversation box and null
     * otherwise, so runUntil can poll it across the tab switch.
     */
    public ForumConversationBoxFragment box() {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        return fragment instanceof ForumConversationBoxFragment ? (ForumConversationBoxFragment) fragment : null;
    }

    @Test
    public void browseListsAnnouncementsAndStickiesFirstAndPagesOnScroll() throws Exception {
        signInAs("alice");
        startMain();
        ForumTopicFragment subscribed = openEntry(2);
        subscribed.listView.performItemClick(null, 1, 0);
        // The tap replaces the fragment, so the test waits until topicFragment() differs from the
        // subscribed list before reading rows.
        assertTrue(AppHost.runUntil(() -> topicFragment() != subscribed));
        ForumTopicFragment forum = loaded(topicFragment());
        List<String> rows = rows(forum);
        assertEquals(Arrays.asList("Version 2.0 released", "Frequently asked questions", "Read this first", "Battery usage on older phones"), rows.subList(0, 4));
        // The first page holds 23 rows and hasMore is still true, so reaching the end must fetch
        // page 1.
        assertEquals(23, rows.size());
        assertTrue(forum.hasMore);

        failNextPageThenTapItsRow(forum.listView, forum.footerView);
        scrollToEnd(forum.listView);
        // page == 1 together with a FINISHED load task means the second page has arrived: its 3
        // rows on top of 23 give the 26 checked next.
        assertTrue(AppHost.runUntil(() -> forum.page == 1 && forum.loadTask.getStatus() == BackgroundTask.Status.FINISHED));
        assertEquals(26, forum.adapter.getCount());
        assertFalse(forum.hasMore);
        // Once hasMore is false the footer is gone, so no further page can be requested.
        assertEquals(0, forum.listView.getFooterViewsCount());

        // After a refresh, scrolling loads the later page again.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        loaded(forum);
        scrollToEnd(forum.listView);
        assertTrue(AppHost.runUntil(() -> forum.adapter.getCount() == 26));
    }

    @Test
    public void aForumWithSubForumsOpensTheBrowseFragment() throws Exception {
        signInAs("bob");
        startMain();
        openEntry(2).listView.performItemClick(null, 1, 0);
        Fragment root = activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        // The browse fragment sits in the child fragment manager of the root fragment in
        // main_content, not in the activity's manager.
        assertTrue(AppHost.runUntil(() -> root.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame) != null));
        ForumBrowseFragment browse = (ForumBrowseFragment) root.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame);
        ListView list = browse.getView().findViewById(R.id.list);
        assertEquals(1, list.getCount());

        list.performItemClick(null, 0, 0);
        // Tapping the single sub-forum opens forum 4, and its topic list is checked once loaded.
        assertTrue(AppHost.runUntil(() -> topicFragment() != null && "4".equals(topicFragment().forumId)));
        assertEquals(Arrays.asList("Crash when rotating the screen", "Spam post"), rows(loaded(topicFragment())));
    }

    @Test
    public void refreshFromTheMenuAndByPullReloads() throws Exception {
        signInAs("alice");
        ForumTopicFragment timeline = startMain();
        // The topic is posted through the manager, not the UI, so the list can only show it after
        // a reload.
        app.forumManager.newTopic(1, "3", "Refreshed topic", "text");
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        assertEquals("Refreshed topic", rows(loaded(timeline)).get(0));

        layOut(timeline.listView);
        // canChildScrollUp is what SwipeRefreshLayout asks before it allows a pull. It must be
        // false at the top, and true once row 10 is selected and the list is laid out again.
        assertFalse(timeline.swipeRefreshLayout.canChildScrollUp());
        timeline.listView.setSelection(10);
        layOut(timeline.listView);
        assertTrue(timeline.swipeRefreshLayout.canChildScrollUp());

        app.forumManager.newTopic(1, "3", "Pulled topic", "text");
        // onRefresh is the pull-to-refresh callback, called directly instead of faking a drag
        // gesture.
        timeline.onRefresh();
        assertEquals("Pulled topic", rows(loaded(timeline)).get(0));
        assertEquals(timeline.adapter.getCount(), rows(timeline).size());
    }

    @Test
    public void searchOpensTheSearchScreenWithMatches() throws Exception {
        ForumTopicFragment timeline = startMain();
        // Submitting the query starts ForumSearchActivity. Robolectric does not launch it, so the
        // intent is taken from the application's shadow and the activity is built by hand.
        timeline.searchView.setQuery("camera", true);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());

        ForumSearchActivity search = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
        ForumTopicFragment results = loaded((ForumTopicFragment) search.getSupportFragmentManager().findFragmentById(R.id.search_content));
        assertEquals(Arrays.asList("Crash when rotating the screen", "Weekly photo thread", "Camera upload quality"), rows(results));
    }

    @Test
    public void searchModeTwoOpensTheSearchFieldFromTheAppBarBox() throws Exception {
        // The search mode is stored before startMain, so the activity reads it while building its
        // app bar.
        Settings.of(app).edit().putInt(UiSettings.KEY_SEARCH_MODE, 2).commit();
        ForumTopicFragment timeline = startMain();
        View box = activity.findViewById(R.id.app_bar_search);
        assertEquals(View.VISIBLE, box.getVisibility());
        box.performClick();
        // Clicking the visible app-bar box must expand the search menu item's action view.
        assertTrue(timeline.searchMenuItem.isActionViewExpanded());
    }

    @Test
    public void failedLoadsShowTheGenericErrorOrTheServersMessage() throws Exception {
        startMain();
        // With no one signed in, the 'started by' entry gets an error from the server. Its text is
        // toasted, and the empty view is shown.
        ForumTopicFragment startedBy = openEntry(4);
        assertEquals("User not found", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, startedBy.emptyView.getVisibility());

        // With the server stopped, the load gets no server message, so the generic
        // standard_error_message is toasted and the list itself is hidden.
        server.stop();
        ForumTopicFragment timeline = openEntry(0);
        assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, timeline.emptyView.getVisibility());
        assertEquals(View.GONE, timeline.listView.getVisibility());
    }

    @Test
    public void scrollingHidesAndShowsTheButtonToolbarAndBottomBar() throws Exception {
        signInAs("alice");
        startMain();
        openEntry(2).listView.performItemClick(null, 1, 0);
        AppHost.runUntil(() -> topicFragment().displayMode == Constants.DisplayMode.Browse);
        ForumTopicFragment forum = loaded(topicFragment());
        // ScrollState.UP hides the floating button and marks the toolbar hidden at once. The
        // translations animate, so the looper's clock is advanced a second before they are read.
        forum.onUpOrCancelMotionEvent(ScrollState.UP);
                assertTrue(forum.floatingButton.isHidden());
        assertFalse(activity.isToolbarVisible());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Hidden means the toolbar container is moved up by its full height and the bottom bar
        // down by its height; 0.1 absorbs float rounding.
        assertEquals(-activity.toolbarContainer.getHeight(), activity.toolbarContainer.getTranslationY(), 0.1);
        assertEquals(activity.bottomBar.getHeight(), activity.bottomBar.getTranslationY(), 0.1);

        forum.onUpOrCancelMotionEvent(ScrollState.DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(forum.floatingButton.isHidden());
        assertTrue(activity.isToolbarVisible());
        // Shown again means the bottom bar is back at translation 0.
        assertEquals(0, activity.bottomBar.getTranslationY(), 0.1);
    }

    @Test
    public void tappingATopicOpensItsPage() throws Exception {
        ForumTopicFragment timeline = startMain();
        // Row 1 of the timeline is topic 302 in forum 4, and tapping it starts an ACTION_VIEW
        // intent for that topic's page URL.
        timeline.listView.performItemClick(null, 1, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString(), intent.getDataString().endsWith("viewtopic.php?f=4&t=302"));
    }
}

package com.wellaren;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.forum.ForumTopicFragment;
import com.world.news.latest_news.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.core.data.forum.ForumListItem;
import app.core.util.BackgroundTask;
import stubs.app.AppHost;
import stubs.forum.ForumServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app from MainActivity against the forum server stand-in, started for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumAppTestCase {
    public ForumServerStub server;
    public ApplicationContext app;
    public MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = AppHost.startForumServer();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Starts the stopped stand-in again on the port the app is pointed at, with the data it held.
     */
    public void restartServer() throws Exception {
        server.start(URI.create(app.moduleManager.getServerUrl()).getPort());
    }

    /**
     * With the server down, scrolling to the end fails to load the next page: the listed rows stay
     * and a tap on the loading row opens nothing. The server is back afterwards.
     */
    public void failNextPageThenTapItsRow(ListView list, View loadingRow) throws Exception {
        server.stop();
        scrollToEnd(list);
        assertTrue(AppHost.runUntil(() -> app.getString(R.string.standard_error_message).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.VISIBLE, list.getVisibility());
        shadowOf(activity).clearNextStartedActivities();
        tap(list, loadingRow);
        assertNull(shadowOf(activity).getNextStartedActivity());
        restartServer();
    }

    public void signInAs(String user) {
        app.credentialStore.save(app.forumManager.getModule(1), user, user + "-pass");
    }

    /**
     * Starts MainActivity and waits for its first list.
     */
    public ForumTopicFragment startMain() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(AppHost.runUntil(() -> topicFragment() != null));
        return loaded(topicFragment());
    }

    public ForumTopicFragment openEntry(int index) throws Exception {
        activity.bottomBar.getTabAt(index).select();
        AppHost.runUntil(() -> topicFragment() != null && topicFragment().getArguments().getSerializable("ARG_DISPLAY_MODE") == MainActivity.LISTS[index]);
        return loaded(topicFragment());
    }

    public ForumTopicFragment topicFragment() {
        Fragment root = activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        return root == null || root.getView() == null ? null : (ForumTopicFragment) root.getChildFragmentManager().findFragmentById(R.id.forum_topic_root_frame);
    }

    public static ForumTopicFragment loaded(ForumTopicFragment fragment) throws Exception {
        assertTrue(AppHost.runUntil(() -> fragment.loadTask != null && fragment.loadTask.getStatus() == BackgroundTask.Status.FINISHED));
        return fragment;
    }

    public static List<String> rows(ForumTopicFragment fragment) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; fragment.adapter != null && i < fragment.adapter.getCount(); i++) {
            ForumListItem item = fragment.adapter.getItem(i);
            rows.add(item.type == ForumListItem.ItemType.Forum ? "forum " + item.forumName : item.title);
        }
        return rows;
    }

    /**
     * Lays the list out on a screen-sized area, so its rows exist as views.
     */
    public static void layOut(ListView list) {
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    /**
     * Scrolls the list, as laid out on screen, down as far as it goes. It is nudged up first, so
     * that a list already at its end scrolls too.
     */
    public static void scrollToEnd(ListView list) {
        shadowOf(Looper.getMainLooper()).idle();
        list.scrollListBy(-1);
        while (list.canScrollList(1))
            list.scrollListBy(100);
    }

    /**
     * Scrolls down to the row and taps it as a finger does, so the list itself decides whether the
     * tap is an item click.
     */
    public static void tap(ListView list, View row) {
        shadowOf(Looper.getMainLooper()).idle();
        while ((row.getParent() != list || row.getBottom() > list.getHeight()) && list.canScrollList(1))
            list.scrollListBy(100);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}

/*
 * Robolectric tests of the forum forms and list actions reached from the main screen: sign-in, new
 * conversations and topics, paging of the conversation box, and a topic row's long-press menu.
 * Robolectric does not launch started activities. So each test takes the intent the app started
 * and builds that form with startForm, which first checks the target class. It then fills the form
 * and clicks with submit, and may hand the result back to the main activity, where the list must
 * reload. openBox and openDiscussion bring up the two lists the tests work on.
 */
package com.wellaren.activity.forum;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.wellaren.ForumAppTestCase;
import com.wellaren.fragment.forum.ForumConversationBoxFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;
import com.world.news.latest_news.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.core.data.forum.Topic;
import app.core.util.BackgroundTask;
import stubs.app.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ForumScreensTest extends ForumAppTestCase {

    /**
     * The intent's target is checked before building, so a wrong screen fails here with a clear
     * message rather than with a cast error. setup() runs the form up to resume.
     */
    public <T extends Activity> T startForm(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * idsAndValues holds pairs of view-id name and text, so its length must be even. For example,
     * ("user_name", "alice") looks up R.id.user_name through getIdentifier and sets it to alice.
     * After the click, the method waits until the button is enabled again.
     */
    public static void submit(Activity form, int button, String... idsAndValues) throws Exception {
        for (int i = 0; i < idsAndValues.length; i += 2) {
            int id = form.getResources().getIdentifier(idsAndValues[i], "id", form.getPackageName());
            ((EditText) form.findViewById(id)).setText(idsAndValues[i + 1]);
        }
        form.findViewById(button).performClick();
        AppHost.runUntil(() -> form.findViewById(button).isEnabled());
    }

    /**
     * Starts the main activity only if no earlier call did, so openBox works both alone and after
     * signInAs and startMain. The first load counts as done once loadTask exists and has FINISHED.
     */
    public ForumConversationBoxFragment openBox() throws Exception {
        if (activity == null)
            startMain();
        activity.bottomBar.getTabAt(6).select();
        AppHost.runUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof ForumConversationBoxFragment);
        ForumConversationBoxFragment box = (ForumConversationBoxFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        assertTrue(AppHost.runUntil(() -> box.loadTask != null && box.loadTask.getStatus() == BackgroundTask.Status.FINISHED));
        return box;
    }

    @Test
    public void signInFromTheConversationBoxStoresTheCredentials() throws Exception {
        ForumConversationBoxFragment box = openBox();
        // Opened without sign-in, the box toasts a prompt, and the new-conversation menu item then
        // starts the sign-in form instead.
        assertEquals("Please sign in", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        ForumSignInActivity signIn = startForm(ForumSignInActivity.class, shadowOf(app).getNextStartedActivity());

        // A wrong password leaves the form open with the server's message. The right one finishes
        // the form and stores both values for the box's forum module.
        submit(signIn, R.id.sign_in, "user_name", "alice", "password", "wrong");
        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
        assertFalse(signIn.isFinishing());

        submit(signIn, R.id.sign_in, "user_name", "alice", "password", "alice-pass");
        assertTrue(signIn.isFinishing());
        assertTrue(box.forumModule.isLoggedIn());
        assertEquals("alice", app.credentialStore.getUserName(box.forumModule));
        assertEquals("alice-pass", app.credentialStore.getPassword(box.forumModule));
    }

    @Test
    public void aNewConversationIsListedAfterTheReload() throws Exception {
        signInAs("alice");
        startMain();
        // Alice's 3 conversations plus 19 new notes make 22: the first page holds 20, and the
        // scroll brings in the last 2.
        for (int i = 1; i < 20; i++)
            app.forumManager.newConversation(1, new String[]{"bob"}, "Note " + i, "Hi");
        ForumConversationBoxFragment box = openBox();
        assertEquals(20, box.adapter.getCount());

        failNextPageThenTapItsRow(box.listView, box.footerView);
        scrollToEnd(box.listView);
        assertTrue(AppHost.runUntil(() -> box.adapter.getCount() == 22));

        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        // The form is started for a result, so its intent comes from
        // getNextStartedActivityForResult and is later passed back with receiveResult.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ForumNewConversationActivity form = startForm(ForumNewConversationActivity.class, intent);

        submit(form, R.id.send, "recipients", "carol", "subject", "Hello", "body", "Hi");
        // An unknown recipient fails with the server's message and leaves the form usable for the
        // second try.
        assertEquals("Unknown user: carol", ShadowToast.getTextOfLatestToast());
        submit(form, R.id.send, "recipients", "bob", "subject", "Hello", "body", "Hi");
        assertEquals(1, shadowOf(form).getResultCode());

        shadowOf(activity).receiveResult(intent, 1, null);
        // The reload brings back only the first page, with the new conversation at row 0.
        // Scrolling then fetches the rest, reaching 22 + 1 = 23.
        assertTrue(AppHost.runUntil(() -> box.adapter.getCount() >= 20));
        assertEquals("Hello", box.adapter.getItem(0).title);
        // After the reload, scrolling loads the later page again.
        scrollToEnd(box.listView);
        assertTrue(AppHost.runUntil(() -> box.adapter.getCount() == 23));
    }

    @Test
    public void tappingAConversationOpensItsPage() throws Exception {
        signInAs("alice");
        ForumConversationBoxFragment box = openBox();
        // Row 1 is conversation 2, and the tap starts an ACTION_VIEW intent for its page URL.
        box.listView.performItemClick(null, 1, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().endsWith("conversation.php?c=2"));
    }

    /**
     * Taps the second row of the subscribed list and waits for the fragment to change, since the
     * tap replaces it. It returns the forum's topic fragment once that has loaded.
     */
    public ForumTopicFragment openDiscussion() throws Exception {
        startMain();
        ForumTopicFragment subscribed = openEntry(2);
        subscribed.listView.performItemClick(null, 1, 0);
        assertTrue(AppHost.runUntil(() -> topicFragment() != subscribed));
        return loaded(topicFragment());
    }

    @Test
    public void theNewTopicButtonSignsInFirstThenPostsAndReloads() throws Exception {
        signInAs("alice");
        ForumTopicFragment forum = openDiscussion();
        assertEquals(View.VISIBLE, forum.floatingButton.getVisibility());
        forum.floatingButton.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The form receives the forum id as the string extra ARG_FORUM_ID, here forum 2.
        assertEquals("2", intent.getStringExtra("ARG_FORUM_ID"));
        ForumNewTopicActivity form = startForm(ForumNewTopicActivity.class, intent);
        submit(form, R.id.send, "subject", "Posted from the app", "body", "Some text");
        assertEquals(1, shadowOf(form).getResultCode());

        shadowOf(activity).receiveResult(intent, 1, null);
        // The new topic is expected at row 3, after the announcements and stickies that head this
        // forum's list.
        assertEquals("Posted from the app", rows(loaded(forum)).get(3));

        // With the session marked logged out, the new-thread menu item must start sign-in instead
        // of the form.
        forum.forumModule.session.put("logged_in", false);
        shadowOf(activity).clickMenuItem(R.id.menu_new_thread);
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Reads the first 20 subscribed topics straight from the manager so runUntil can poll them. A
     * checked exception becomes an AssertionError, because a BooleanSupplier cannot throw it.
     */
    public List<String> subscribedTopicIds() {
        List<String> ids = new ArrayList<String>();
        try {
            for (Topic topic : app.forumManager.getSubscribedTopics(1, 0, 20))
                ids.add(topic.topicId);
        } catch (Exception exception) {
            throw new AssertionError(exception);
        }
        return ids;
    }

    @Test
    public void longPressSubscribesAndSharesThePressedTopic() throws Exception {
        signInAs("alice");
        ForumTopicFragment timeline = startMain();
        layOut(timeline.listView);
        View row = timeline.listView.getChildAt(1);
        // Row 1 is topic 302, which is not yet subscribed, so its subscribe icon starts hidden.
        assertEquals(View.GONE, row.findViewById(R.id.subscribe_icon).getVisibility());

        timeline.listView.showContextMenuForChild(row);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 subscribes. The icon is checked right away, while the stored subscription is
        // polled until 302 appears.
        shadowOf(menu).clickOnItem(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.subscribe_icon).getVisibility());
        assertTrue(AppHost.runUntil(() -> subscribedTopicIds().contains("302")));

        timeline.listView.showContextMenuForChild(row);
        // Item 1 shares. The started intent is a chooser that wraps the share intent in
        // EXTRA_INTENT.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Crash when rotating the screen", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("viewtopic.php?f=4&t=302"));

        // With the server stopped, subscribing again fails, and the test waits for the generic
        // error toast.
        server.stop();
        timeline.listView.showContextMenuForChild(row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(AppHost.runUntil(() -> app.getString(R.string.standard_error_message).equals(ShadowToast.getTextOfLatestToast())));
    }
}

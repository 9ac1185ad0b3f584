/*
 * Robolectric tests of the media player screen. start() writes a one-second tone to a temporary
 * WAV and views it with MediaPlayerActivity. The tests then open the action-bar menu sheet and
 * pick rows and dialog items through openMenu and choose. They check the player's speed, its
 * play-when-ready flag, picture-in-picture mode, or the colour of the cast button. The main looper
 * is idled after each click, so dialogs and posted work have run before the next step reads them.
 * activity and fragment are set by start() and may only be read after it.
 */
package com.wellaren.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import com.wellaren.fragment.ExoMediaPlayerFragment;
import com.world.news.latest_news.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;

import stubs.app.AppHost;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    MediaPlayerActivity activity;
    ExoMediaPlayerFragment fragment;
    /**
     * Shadow of the main looper, shared by all helpers. idle() runs queued UI work, and idleFor()
     * also advances the clock, which lets player timers fire.
     */
    ShadowLooper looper = shadowOf(Looper.getMainLooper());

    /** Views a one-second WAV file with the player. */
    void start() throws Exception {
        // TemporaryFolder removes the file after each test, so every test writes its own tone.
        File wav = AppHost.writeToneWav(folder.newFile("tone.wav"));
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(wav), "audio/wav");
        activity = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
        // setup() runs the activity through resume, so the player fragment is already added and is
        // the first fragment in the list.
        fragment = (ExoMediaPlayerFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    /** Opens the player menu from the action bar. */
    MenuBottomSheetDialog openMenu() {
        shadowOf(activity).clickMenuItem(R.id.menu_exo_media_player_more);
        looper.idle();
        // getLatestDialog returns whichever dialog was shown last, which is the sheet because
        // nothing else opens after the menu click.
        return (MenuBottomSheetDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks a row of the player menu, then an item of the dialog it opens. */
    MenuBottomSheetDialog choose(int row, int item) {
        MenuBottomSheetDialog sheet = openMenu();
        // Rows are read as laid-out children of the recycler view. As these tests use them, row 0
        // is the timer, row 1 the speed and row 2 picture-in-picture.
        sheet.recyclerView.getChildAt(row).performClick();
        looper.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        looper.idle();
        return sheet;
    }

    @Test
    public void menuOpensSheetWithThreeItems() throws Exception {
        start();
        MenuBottomSheetDialog sheet = openMenu();
        assertTrue(sheet.isShowing());
        assertEquals(3, sheet.recyclerView.getChildCount());
        assertEquals("Speed", ((TextView) sheet.recyclerView.getChildAt(1)).getText().toString());
    }

    @Test
    public void speedBecomesPlaybackSpeed() throws Exception {
        start();
        MenuBottomSheetDialog sheet = choose(1, 4);
        // Item 4 of the speed list is expected to give 1.5x. Picking it must also close the sheet,
        // not only the dialog.
        assertEquals(1.5f, fragment.player.getPlaybackParameters().speed, 0f);
        assertFalse(sheet.isShowing());
    }

    @Test
    public void timerPausesOnceTimePassedAndOffCancels() throws Exception {
        start();
        choose(0, 0); // 15 min
        choose(0, 3); // Off
        // Choosing Off after 15 minutes cancels that timer, so after 16 simulated minutes the
        // player still wants to play.
        looper.idleFor(Duration.ofMinutes(16));
        assertTrue(fragment.player.getPlayWhenReady());

        choose(0, 0); // 15 min
        // A fresh 15-minute timer fires only at the full period: playback is still on at 14
        // minutes and paused one minute later.
        looper.idleFor(Duration.ofMinutes(14));
        assertTrue(fragment.player.getPlayWhenReady());
        looper.idleFor(Duration.ofMinutes(1));
        assertFalse(fragment.player.getPlayWhenReady());
    }

    @Test
    public void pictureInPicture() throws Exception {
        start();
        // Row 2 asks for picture-in-picture, which Robolectric records as the activity's mode.
        openMenu().recyclerView.getChildAt(2).performClick();
        looper.idle();
        assertTrue(activity.isInPictureInPictureMode());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void castButtonTintedWithPrimary() throws Exception {
        // A cast device on the network: the cast item shows only when a remote route is available.
        IntentFilter remote = new IntentFilter();
        remote.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        // An anonymous provider whose descriptor offers a single route, "tv", with the
        // remote-playback category.
        MediaRouteProvider device = new MediaRouteProvider(RuntimeEnvironment.getApplication()) {
        };
        device.setDescriptor(new MediaRouteProviderDescriptor.Builder()
                .addRoute(new MediaRouteDescriptor.Builder("tv", "TV").addControlFilter(remote).build()).build());
        // The provider is added to the process-wide MediaRouter before start(), so the route
        // exists while the activity builds its menu. It is removed at the end so that later tests
        // do not see it.
        MediaRouter.getInstance(RuntimeEnvironment.getApplication()).addProvider(device);
        start();

        MediaRouteButton button = findButton(activity.getWindow().getDecorView());
        // Only the tinted indicator has pixels of exactly @color/primary.
        assertTrue(AppHost.shows(button, activity.getResources().getColor(R.color.primary)));
        MediaRouter.getInstance(RuntimeEnvironment.getApplication()).removeProvider(device);
    }

    /**
     * Depth-first search of the view tree. It returns the view itself if it is a MediaRouteButton,
     * otherwise the first match among the children in order, or null when there is none. For a
     * view that is not a ViewGroup the loop condition is false at once, which ends the recursion
     * at leaves.
     */
    static MediaRouteButton findButton(View view) {
        if (view instanceof MediaRouteButton) {
            return (MediaRouteButton) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            MediaRouteButton button = findButton(((ViewGroup) view).getChildAt(i));
            if (button != null) {
                return button;
            }
        }
        return null;
    }
}

/*
 * Media player screen built on ExoPlayer. onCreateView creates a player on a new SurfaceView and
 * starts the URI from the arguments. onDestroyView cancels any pending sleep-timer pause and
 * releases the player. The action bar holds a cast button and a "more" item that opens the player
 * menu as a bottom sheet. The static helpers take the fragment and act on its player, handler and
 * activity.
 */
package com.wellaren.fragment;

import android.app.PictureInPictureParams;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.wellaren.activity.MenuBottomSheetDialog;
import com.world.news.latest_news.R;

import app.listener.PlayerMenuClickListener;
import app.menu.MenuBuilder;

/**
 * Plays the media URI of ARG_URI with ExoPlayer; its action bar has the cast button and opens the
 * player menu (sleep timer, speed, picture-in-picture).
 */
public class ExoMediaPlayerFragment extends Fragment {
    public static final String ARG_URI = "ARG_URI";
    // The sleep timer's choices, in the order of R.array.sleep_timer_entries; its last entry is "Off".
    public static final int[] TIMER_MINUTES = {15, 30, 60};
    // The speeds of R.array.speed_entries.
    public static final float[] SPEEDS = {0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f};

    /**
     * The player is created in onCreateView and released in onDestroyView; it is null before the
     * first view.
     */
    public ExoPlayer player;
    /**
     * The handler uses the main looper, so the delayed pause runs on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable pauseRunnable = new Runnable() {
        @Override
        public void run() {
            player.pause();
        }
    };

    /**
     * The URI travels in the arguments, so it survives re-creation of the fragment.
     */
    public static ExoMediaPlayerFragment newInstance(Uri uri) {
        ExoMediaPlayerFragment fragment = new ExoMediaPlayerFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_URI, uri);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A plain SurfaceView is the whole view, and the player draws video into it.
        SurfaceView view = new SurfaceView(requireContext());
        // Each view gets a new player, which onDestroyView releases.
        player = new ExoPlayer.Builder(requireContext()).build();
        player.setVideoSurfaceView(view);
        player.setMediaItem(MediaItem.fromUri((Uri) requireArguments().getParcelable(ARG_URI)));
        player.prepare();
        player.play();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The timer is cancelled before release, so a pending pause cannot reach a released
        // player.
        handler.removeCallbacks(pauseRunnable);
        player.release();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.exo_media_player_option_menu, menu);
        // The cast item in the menu resource must declare a MediaRouteActionProvider, or this cast
        // fails.
        MediaRouteActionProvider provider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.menu_exo_media_player_cast));
        // Only routes that support remote playback are offered.
        provider.setRouteSelector(new MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                .build());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_exo_media_player_more) {
            MenuBuilder menuBuilder = new MenuBuilder(requireContext(), R.menu.exo_media_player_menu);
            MenuBottomSheetDialog dialog = new MenuBottomSheetDialog(requireContext(), menuBuilder);
            // The listener is set after the dialog is built, which works because the dialog reads
            // it at click time.
            menuBuilder.setOnMenuItemClickListener(new PlayerMenuClickListener(this, dialog));
            dialog.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pauses playback once the chosen time has passed; "Off" cancels a pending pause.
     */
    public static void showTimerDialog(final ExoMediaPlayerFragment fragment) {
        new AlertDialog.Builder(fragment.requireContext())
                .setTitle(R.string.sleep_timer)
                .setItems(R.array.sleep_timer_entries, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any earlier timer is dropped first, so only the last choice counts and
                        // "Off" just cancels.
                        fragment.handler.removeCallbacks(fragment.pauseRunnable);
                        // For example, which 1 posts a pause after 30 × 60000 = 1,800,000 ms.
                        // Which 3, the "Off" entry just past the array, posts nothing.
                        if (which < TIMER_MINUTES.length) {
                            // The L suffix makes the delay a long, the type postDelayed takes.
                            fragment.handler.postDelayed(fragment.pauseRunnable, TIMER_MINUTES[which] * 60000L);
                        }
                    }
                })
                .show();
    }

    public static void showSpeedDialog(final ExoMediaPlayerFragment fragment) {
        new AlertDialog.Builder(fragment.requireContext())
                .setTitle(R.string.speed)
                .setItems(R.array.speed_entries, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The choice indexes SPEEDS directly, so speed_entries must match it in
                        // length and order; for example, which 3 gives speed 1.25.
                        fragment.player.setPlaybackParameters(new PlaybackParameters(SPEEDS[which]));
                    }
                })
                .show();
    }

    public static void enterPictureInPicture(ExoMediaPlayerFragment fragment) {
        // Picture-in-picture exists from API 26; on older devices nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            fragment.requireActivity().enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
        }
    }
}

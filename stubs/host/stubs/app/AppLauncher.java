/*
 * Starts the app the way Android would, with Robolectric as the host.
 * start: the forum server stand-in, then MainActivity; prints the rows its first list shows and
 * writes a picture of the screen to target/main-activity.png. Run: mvn -B test -Dtest=AppLauncher#start
 * player: views the media file that MEDIA names (else a one-second tone) with the activity the
 * manifest gives for it, MediaPlayerActivity; prints its state and duration, or its error, and
 * writes target/media-player.png. Run: mvn -B test -Dtest=AppLauncher#player
 * -Dtest=AppLauncher runs both.
 */
package stubs.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.wellaren.activity.MainActivity;
import com.wellaren.fragment.ExoMediaPlayerFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;
import com.world.news.latest_news.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.net.URLConnection;

import app.core.data.forum.ForumListItem;
import stubs.forum.ForumServerStub;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        ForumServerStub server = AppHost.startForumServer();
        try {
            final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            AppHost.runUntil(() -> {
                ListView list = activity.findViewById(R.id.list);
                return list != null && list.getAdapter() != null;
            });
            Fragment root = activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
            ForumTopicFragment fragment = (ForumTopicFragment) root.getChildFragmentManager().findFragmentById(R.id.forum_topic_root_frame);
            System.out.println("MainActivity shows " + fragment.displayMode + ":");
            for (int i = 0; fragment.adapter != null && i < fragment.adapter.getCount(); i++) {
                ForumListItem item = fragment.adapter.getItem(i);
                System.out.println("  " + (item.type == ForumListItem.ItemType.Forum ? item.forumName : item.title + "  (" + item.authorName + ")"));
            }
            AppHost.writePng(activity, "target/main-activity.png");
            System.out.println("Screen written to target/main-activity.png");
        } finally {
            server.stop();
        }
    }

    @Test
    public void player() throws Exception {
        String media = System.getenv("MEDIA");
        File file = media != null ? new File(media).getAbsoluteFile() : AppHost.writeToneWav(new File("target/tone.wav"));
        // The type from the file's name, as a file manager gives it; a name that tells no media
        // type is viewed as video, so that the player itself tells whether it can play the file.
        String type = URLConnection.guessContentTypeFromName(file.getName());
        if (type == null || !(type.startsWith("audio/") || type.startsWith("video/")))
            type = "video/*";
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        System.out.println(intent.getData() + " (" + type + ") opens " + target.activityInfo.name);
        // The fragment makes the player when the activity starts, and it plays at once: its
        // state is followed from there, through the rest of the start.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(target.activityInfo.name).asSubclass(Activity.class), intent).create().start();
        FragmentActivity activity = (FragmentActivity) controller.get();
        Player player = ((ExoMediaPlayerFragment) activity.getSupportFragmentManager().getFragments().get(0)).player;
        // The state the player reached once prepared: READY, or ENDED when it was done at once.
        int[] prepared = {player.getPlaybackState()};
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (prepared[0] < Player.STATE_READY)
                    prepared[0] = state;
            }
        });
        controller.postCreate(null).resume().visible();
        AppHost.runUntil(() -> prepared[0] >= Player.STATE_READY || player.getPlayerError() != null);
        PlaybackException error = player.getPlayerError();
        if (error != null) {
            System.out.println("Player error: " + error.getErrorCodeName() + ": " + error.getMessage()
                    + (error.getCause() != null ? " (" + error.getCause().getMessage() + ")" : ""));
        } else {
            String[] states = {"", "IDLE", "BUFFERING", "READY", "ENDED"};
            System.out.println("Player state: " + states[prepared[0]] + ", duration: " + player.getDuration() + " ms");
        }
        AppHost.writePng(activity, "target/media-player.png");
        System.out.println("Screen written to target/media-player.png");
    }
}

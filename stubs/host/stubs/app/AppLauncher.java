/*
 * Starts the app the way Android would, with Robolectric as the host: the forum server
 * stand-in, then MainActivity; prints the rows its first list shows and writes a picture of the
 * screen to target/main-activity.png. Run: mvn -B test -Dtest=AppLauncher
 */
package stubs.app;

import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.wellaren.activity.MainActivity;
import com.wellaren.fragment.forum.ForumTopicFragment;
import com.world.news.latest_news.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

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
}

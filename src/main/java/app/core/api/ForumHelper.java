package app.core.api;

import android.net.Uri;

import app.core.data.forum.ForumModule;
import app.core.data.forum.Topic;

import java.util.List;

public class ForumHelper {

    /**
     * The topic's page on the forum's site.
     */
    public static String getTopicUrl(ForumModule module, String topicId, String title, String forumId, boolean isAnnouncement) {
        return module.url + "viewtopic.php?f=" + Uri.encode(forumId) + "&t=" + Uri.encode(topicId);
    }

    /**
     * The conversation's page on the forum's site.
     */
    public static String getConversationUrl(ForumModule module, String conversationId) {
        return module.url + "conversation.php?c=" + Uri.encode(conversationId);
    }

    /**
     * A topic list that can fail with a message from the server.
     */
    public static class TopicListResult {
        public boolean success;
        public String message;
        public List<Topic> data;
    }

    /**
     * The outcome of an action on the server, with its message.
     */
    public static class ActionResult {
        public boolean success;
        public String message;

        public ActionResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }
}

/*
 * Keeps one ForumModule and one ForumApi per module id, each created on first use, and turns each
 * server method into a typed call. A request goes through api(moduleId), and the static converters
 * at the bottom map the answer struct or array into Topic, Forum, Conversation or result objects.
 * The modules and apis maps are guarded by this instance's lock, and the subscribed-forum cache by
 * the lock of its own map. loadConfig must have run before getForum can find anything. login
 * stores its token on the same cached client that later calls reuse.
 */
package app.core.api;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.data.forum.Conversation;
import app.core.data.forum.ConversationList;
import app.core.data.forum.Forum;
import app.core.data.forum.ForumModule;
import app.core.data.forum.Topic;
import app.core.settings.ModuleManager;

/**
 * The forum modules and every call the screens make on their servers. Calls run off the main
 * thread; login and isLoggedIn act on the module currently in use.
 */
public class ForumManager {
    public final ModuleManager moduleManager;
    public final Map<Long, ForumModule> modules = new HashMap<Long, ForumModule>();
    public final Map<Long, ForumApi> apis = new HashMap<Long, ForumApi>();
    public final Map<Long, List<Forum>> subscribedForums = new HashMap<Long, List<Forum>>();

    public ForumManager(ModuleManager moduleManager) {
        this.moduleManager = moduleManager;
    }

    /**
     * Returns the cached module or creates one; synchronized so that two threads asking for the
     * same id get the same object.
     */
    public synchronized ForumModule getModule(long moduleId) {
        ForumModule module = modules.get(moduleId);
        if (module == null) {
            module = new ForumModule();
            module.id = moduleId;
            // The server URL is read from settings only when the module is first created, so a
            // later change of that setting does not reach a module or client already cached.
            module.url = moduleManager.getServerUrl();
            modules.put(moduleId, module);
        }
        return module;
    }

    /**
     * Reuses one client per module, and the token set by login lives on that client, so replacing
     * the cached client would drop the session. It calls getModule while holding this lock, which
     * works because Java monitors are reentrant.
     */
    public synchronized ForumApi api(long moduleId) throws MalformedURLException {
        ForumApi api = apis.get(moduleId);
        if (api == null) {
            api = new ForumApi(getModule(moduleId).url);
            apis.put(moduleId, api);
        }
        return api;
    }

    public void loadConfig(long moduleId) throws Exception {
        ForumModule module = getModule(moduleId);
        // Forums are fetched and stored before the config. If get_config then throws,
        // module.forums is already replaced, module.config keeps its earlier value, and the
        // exception reaches the caller.
        List<Forum> forums = forums(api(moduleId).call("get_forums"));
        module.forums = forums;
        module.config = api(moduleId).callStruct("get_config");
    }

    public void loadSession(long moduleId) throws Exception {
        // Stores the raw session struct, and ForumModule.isLoggedIn reads its logged_in entry;
        // that check is separate from the token check in isLoggedIn here.
        getModule(moduleId).session = api(moduleId).callStruct("get_session");
    }

    public boolean isLoggedIn() throws Exception {
        // True once login has stored a non-empty token on the client of currentModuleId, which
        // ModuleManager starts at -1.
        return api(moduleManager.currentModuleId).token.length() > 0;
    }

    /**
     * Signs in to the module in use; a success opens the session that later calls use.
     */
    public ForumHelper.ActionResult login(String username, String password) throws Exception {
        // Null credentials return a failure with a null message without contacting the server.
        if (username == null || password == null)
            return new ForumHelper.ActionResult(false, null);
        ForumApi api = api(moduleManager.currentModuleId);
        HashMap<String, Object> answer = api.callStruct("login", username, password);
        ForumHelper.ActionResult result = actionResult(answer);
        // Only a successful answer replaces the token, so a failed login leaves any earlier token
        // in place.
        if (result.success)
            api.token = (String) answer.get("token");
        return result;
    }

    /**
     * mode: "" for ordinary topics, "TOP" for stickies, "ANN" for announcements.
     */
    public List<Topic> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws Exception {
        // For example, mode "TOP" asks for stickies. topics() turns a null answer into an empty
        // list rather than null.
        return topics(api(moduleId).call("get_topics", forumId, page, pageSize, mode));
    }

    public List<Topic> getSubscribedTopics(long moduleId, int page, int pageSize) throws Exception {
        return topics(api(moduleId).call("get_subscribed_topics", page, pageSize));
    }

    /**
     * Fetches the subscribed forums unless they are cached for the module.
     */
    public void loadSubscribedForums(long moduleId) throws Exception {
        // The lock is released during the network call, so getSubscribedForums and
        // clearSubscriptionCache are not held up while it runs.
        synchronized (subscribedForums) {
            // Any cached entry, even an empty list, skips the fetch; only clearSubscriptionCache
            // makes the next call fetch again.
            if (subscribedForums.containsKey(moduleId))
                return;
        }
        List<Forum> forums = forums(api(moduleId).call("get_subscribed_forums"));
        synchronized (subscribedForums) {
            subscribedForums.put(moduleId, forums);
        }
    }

    public List<Forum> getSubscribedForums(long moduleId) {
        synchronized (subscribedForums) {
            // Null until loadSubscribedForums has stored a list for this module.
            return subscribedForums.get(moduleId);
        }
    }

    public void clearSubscriptionCache(long moduleId) {
        synchronized (subscribedForums) {
            subscribedForums.remove(moduleId);
        }
    }

    public List<Topic> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws Exception {
        // text() turns null arguments into empty strings, so each parameter sent is a string.
        return topics(api(moduleId).call("get_participated_topics", page, pageSize, text(userName), text(userId)));
    }

    public List<Topic> getUnreadTopics(long moduleId, int page, int pageSize) throws Exception {
        return topics(api(moduleId).call("get_unread_topics", page, pageSize));
    }

    public List<Topic> getTimelineTopics(long moduleId, int page, int pageSize) throws Exception {
        return topics(api(moduleId).call("get_latest_topics", page, pageSize));
    }

    public ForumHelper.TopicListResult getTopicsStartedBy(long moduleId, String userName, String userId) throws Exception {
        // Here the topics come wrapped in a struct with result and result_text, so the caller also
        // gets success and message, not just a list.
        return topicListResult(api(moduleId).callStruct("get_user_topics", text(userName), text(userId)));
    }

    public ForumHelper.TopicListResult getTopicsRepliedBy(long moduleId, String userName, String userId) throws Exception {
        return topicListResult(api(moduleId).callStruct("get_user_reply_topics", text(userName), text(userId)));
    }

    public List<Topic> searchTopics(long moduleId, int page, int pageSize, String query) throws Exception {
        return topics(api(moduleId).call("search_topics", page, pageSize, text(query)));
    }

    /**
     * The module's forum with that id from the list its config load brought, or null.
     */
    public Forum getForum(long moduleId, String forumId) {
        // forums starts as an empty list, so before loadConfig this finds nothing and returns null
        // instead of throwing.
        for (Forum forum : getModule(moduleId).forums) {
            if (forum.id.equals(forumId))
                return forum;
        }
        return null;
    }

    public ForumHelper.ActionResult subscribeTopic(long moduleId, String topicId) throws Exception {
        // actionResult reads success from the answer's result entry and the message from
        // result_text.
        return actionResult(api(moduleId).callStruct("subscribe_topic", topicId));
    }

    public ForumHelper.ActionResult unsubscribeTopic(long moduleId, String topicId) throws Exception {
        return actionResult(api(moduleId).callStruct("unsubscribe_topic", topicId));
    }

    public ForumHelper.ActionResult newTopic(long moduleId, String forumId, String subject, String body) throws Exception {
        return actionResult(api(moduleId).callStruct("new_topic", forumId, subject, body));
    }

    public ForumHelper.ActionResult newConversation(long moduleId, String[] recipients, String subject, String body) throws Exception {
        // The recipients go to the server as one array parameter after the token.
        return actionResult(api(moduleId).callStruct("new_conversation", recipients, subject, body));
    }

    @SuppressWarnings("unchecked")
    public ForumApi.Result<ConversationList> getConversations(long moduleId, int page, int pageSize) throws Exception {
        HashMap<String, Object> answer = api(moduleId).callStruct("get_conversations", page, pageSize);
        ForumHelper.ActionResult result = actionResult(answer);
        ConversationList list = new ConversationList();
        // A missing conversations entry yields no rows. Each field is cast directly, so a value of
        // another type throws ClassCastException.
        for (HashMap<String, Object> struct : ForumApi.structs(answer.get("conversations"))) {
            Conversation conversation = new Conversation();
            conversation.id = (String) struct.get("id");
            conversation.title = (String) struct.get("title");
            conversation.author = (String) struct.get("author");
            conversation.date = (Date) struct.get("date");
            conversation.users = (HashMap<String, Object>) struct.get("users");
            list.conversations.add(conversation);
        }
        // The list is built even on failure, but it is returned as data only when the result flag
        // is true; otherwise data is null.
        return new ForumApi.Result<ConversationList>(result.success, result.message, result.success ? list : null);
    }

    public static String text(String value) {
        return value == null ? "" : value;
    }

    public static boolean flag(Map<String, Object> struct, String key) {
        // Only a Boolean true counts. A missing key, null, or any other type gives false, so a
        // value of "1" is false.
        return Boolean.TRUE.equals(struct.get(key));
    }

    public static int number(Map<String, Object> struct, String key) {
        Object value = struct.get(key);
        // A missing key gives 0. Any non-Integer value, such as a Long, makes the cast throw
        // ClassCastException.
        return value == null ? 0 : (Integer) value;
    }

    public static ForumHelper.ActionResult actionResult(Map<String, Object> answer) {
        // A missing result key means failure, and result_text may be null.
        return new ForumHelper.ActionResult(flag(answer, "result"), (String) answer.get("result_text"));
    }

    public static ForumHelper.TopicListResult topicListResult(Map<String, Object> answer) {
        ForumHelper.TopicListResult result = new ForumHelper.TopicListResult();
        result.success = flag(answer, "result");
        result.message = (String) answer.get("result_text");
        // topics() returns an empty list for a missing topics entry, so data is never null even on
        // failure.
        result.data = topics(answer.get("topics"));
        return result;
    }

    public static List<Forum> forums(Object array) {
        List<Forum> forums = new ArrayList<Forum>();
        for (HashMap<String, Object> struct : ForumApi.structs(array)) {
            Forum forum = new Forum();
            forum.id = (String) struct.get("id");
            forum.name = (String) struct.get("name");
            // parent_id is copied only when the key exists, so a forum without it keeps Forum's
            // default of "-1".
            if (struct.containsKey("parent_id"))
                forum.parentId = (String) struct.get("parent_id");
            forum.isCategory = flag(struct, "is_category");
            forum.hasNewPosts = flag(struct, "has_new");
            forums.add(forum);
        }
        return forums;
    }

    public static List<Topic> topics(Object array) {
        List<Topic> topics = new ArrayList<Topic>();
        for (HashMap<String, Object> struct : ForumApi.structs(array)) {
            Topic topic = new Topic();
            topic.topicId = (String) struct.get("topic_id");
            topic.forumId = (String) struct.get("forum_id");
            topic.title = (String) struct.get("title");
            topic.authorName = (String) struct.get("author");
            topic.shortContent = (String) struct.get("short_content");
            topic.iconUrl = (String) struct.get("icon_url");
            topic.postTime = (Date) struct.get("post_time");
            topic.lastReplyTime = (Date) struct.get("last_reply_time");
            topic.replyCount = number(struct, "reply_count");
            topic.viewCount = number(struct, "view_count");
            topic.likeCount = number(struct, "like_count");
            topic.isSticky = flag(struct, "is_sticky");
            topic.isAnnouncement = flag(struct, "is_announcement");
            topic.isClosed = flag(struct, "is_closed");
            topic.isDeleted = flag(struct, "is_deleted");
            topic.isSubscribed = flag(struct, "is_subscribed");
            topic.hasNewPosts = flag(struct, "has_new");
            topics.add(topic);
        }
        return topics;
    }
}

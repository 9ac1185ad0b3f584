/*
 * Stand-in for the forum server the app talks to, which can't be had here.
 * It serves the XML-RPC calls the app's forum client makes (forum.*), computing every
 * answer from a seed data file (stubs/host/forum-seed.txt, format described there) that
 * is kept in memory; changes made through the API live only as long as the process.
 *
 * Runs on Apache XML-RPC 3.1.3's WebServer with extensions off, so answers never hold
 * null: absent values are left out of structs. Every method takes the session token
 * ("" for a guest) as its first parameter.
 */
package stubs.forum;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.server.XmlRpcErrorLogger;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.webserver.WebServer;

public class ForumServerStub {

    private static final String SIGN_IN = "Please sign in";

    private static final class User {
        String id, name, password, icon;
        final Set<String> forumSubs = new LinkedHashSet<>(), topicSubs = new LinkedHashSet<>(), read = new HashSet<>();
    }

    private static final class Forum {
        String id, parentId, name, description;
        boolean category;
    }

    private static final class Topic {
        String id, forumId, authorId, title, text;
        Date postTime, lastReply;
        Set<String> flags;
        int views, likes;
        final List<String> repliers = new ArrayList<>();

        Date activity() { return lastReply != null ? lastReply : postTime; }
    }

    private static final class Conversation {
        String id, starterId, title;
        Date last;
        Set<String> participants;
    }

    private static final Comparator<Topic> NEWEST_TOPIC = Comparator.comparing(Topic::activity).reversed();

    private final Map<String, String> config = new HashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Forum> forums = new LinkedHashMap<>();
    private final Map<String, Topic> topics = new LinkedHashMap<>();
    private final Map<String, Conversation> conversations = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>(); // token -> user id
    private WebServer webServer;

    public ForumServerStub(Path seedFile) throws IOException {
        int lineNo = 0;
        for (String line : Files.readAllLines(seedFile, StandardCharsets.UTF_8)) {
            lineNo++;
            if (line.isBlank() || line.startsWith("#")) continue;
            try {
                parse(line);
            } catch (RuntimeException e) {
                throw new IOException(seedFile + ":" + lineNo + ": bad record: " + line, e);
            }
        }
    }

    private void parse(String line) {
        String kind = line.substring(0, line.indexOf('|'));
        switch (kind) {
            case "config": {
                String[] f = fields(line, 3);
                config.put(f[1], f[2]);
                break;
            }
            case "user": {
                String[] f = fields(line, 5);
                User u = new User();
                u.id = f[1]; u.name = f[2]; u.password = f[3]; u.icon = f[4].isEmpty() ? null : f[4];
                users.put(u.id, u);
                break;
            }
            case "forum": {
                String[] f = fields(line, 6);
                Forum fo = new Forum();
                fo.id = f[1]; fo.parentId = f[2]; fo.category = Boolean.parseBoolean(f[3]); fo.name = f[4]; fo.description = f[5];
                forums.put(fo.id, fo);
                break;
            }
            case "topic": {
                String[] f = fields(line, 10);
                Topic t = new Topic();
                t.id = f[1]; t.forumId = f[2]; t.authorId = f[3]; t.postTime = date(f[4]);
                t.flags = new HashSet<>(Arrays.asList(f[5].split(",")));
                t.views = Integer.parseInt(f[6]); t.likes = Integer.parseInt(f[7]); t.title = f[8]; t.text = f[9];
                require(forums, t.forumId);
                require(users, t.authorId);
                topics.put(t.id, t);
                break;
            }
            case "reply": {
                String[] f = fields(line, 4);
                Topic t = require(topics, f[1]);
                t.repliers.add(require(users, f[2]).id);
                Date time = date(f[3]);
                if (t.lastReply == null || time.after(t.lastReply)) t.lastReply = time;
                break;
            }
            case "forum_sub": {
                String[] f = fields(line, 3);
                require(users, f[1]).forumSubs.add(require(forums, f[2]).id);
                break;
            }
            case "topic_sub": {
                String[] f = fields(line, 3);
                require(users, f[1]).topicSubs.add(require(topics, f[2]).id);
                break;
            }
            case "read": {
                String[] f = fields(line, 3);
                require(users, f[1]).read.add(require(topics, f[2]).id);
                break;
            }
            case "conversation": {
                String[] f = fields(line, 6);
                Conversation c = new Conversation();
                c.id = f[1]; c.starterId = require(users, f[2]).id; c.last = date(f[3]); c.title = f[5];
                c.participants = new LinkedHashSet<>(Arrays.asList(f[4].split(",")));
                c.participants.forEach(id -> require(users, id));
                conversations.put(c.id, c);
                break;
            }
            default:
                throw new IllegalArgumentException("unknown record type " + kind);
        }
    }

    private static String[] fields(String line, int count) {
        String[] f = line.split("\\|", count);
        if (f.length != count) throw new IllegalArgumentException("expected " + count + " fields");
        return f;
    }

    private static <V> V require(Map<String, V> map, String id) {
        V v = map.get(id);
        if (v == null) throw new IllegalArgumentException("unknown id " + id);
        return v;
    }

    private static Date date(String iso) {
        return Date.from(LocalDateTime.parse(iso).atZone(ZoneId.systemDefault()).toInstant());
    }

    public int start(int port) throws IOException {
        webServer = new WebServer(port, InetAddress.getByName("127.0.0.1"));
        webServer.getXmlRpcServer().setHandlerMapping(new XmlRpcHandlerMapping() {
            @Override
            public XmlRpcHandler getHandler(String name) {
                return request -> {
                    Object[] params = new Object[request.getParameterCount()];
                    for (int i = 0; i < params.length; i++) params[i] = request.getParameter(i);
                    return call(name, params);
                };
            }
        });
        webServer.getXmlRpcServer().setErrorLogger(new XmlRpcErrorLogger() {
            @Override
            public void log(String message, Throwable error) {
                // Faults this stand-in throws ("Please sign in", ...) are protocol answers, not errors worth a stack trace.
                if (!(error instanceof XmlRpcException)) super.log(message, error);
            }
        });
        webServer.start();
        return webServer.getPort();
    }

    public void stop() {
        if (webServer != null) webServer.shutdown();
    }

    private synchronized Object call(String method, Object[] p) throws XmlRpcException {
        User me = users.get(sessions.get(str(p, 0)));
        switch (method) {
            case "forum.get_config":
                return struct("name", config.getOrDefault("name", "Forum"),
                        "guest_search", setting("guest_search"), "read_status", setting("read_status"));
            case "forum.get_forums":
                return forums.values().stream().map(this::forumStruct).toArray();
            case "forum.login": {
                User u = userByName(str(p, 1));
                if (u == null || !u.password.equals(str(p, 2))) return fail("Wrong user name or password");
                String token = UUID.randomUUID().toString();
                sessions.put(token, u.id);
                return ok("token", token, "user_id", u.id, "user_name", u.name);
            }
            case "forum.get_session":
                return me == null ? struct("logged_in", false)
                        : struct("logged_in", true, "user_name", me.name, "user_id", me.id);
            case "forum.get_topics": {
                Forum forum = forums.get(str(p, 1));
                if (forum == null) throw new XmlRpcException("Forum not found");
                String mode = str(p, 4);
                Predicate<Topic> kind;
                if (mode.isEmpty()) kind = t -> !t.flags.contains("sticky") && !t.flags.contains("announcement");
                else if (mode.equals("TOP")) kind = t -> t.flags.contains("sticky");
                else if (mode.equals("ANN")) kind = t -> t.flags.contains("announcement");
                else throw new XmlRpcException("Unknown mode: " + mode);
                return page(topics.values().stream().filter(t -> t.forumId.equals(forum.id)).filter(kind), p, 2, me);
            }
            case "forum.get_latest_topics":
                return page(topics.values().stream(), p, 1, me);
            case "forum.get_unread_topics": {
                User u = signedIn(me);
                return page(topics.values().stream().filter(t -> !u.read.contains(t.id)), p, 1, me);
            }
            case "forum.get_participated_topics": {
                User u = findUser(str(p, 3), str(p, 4), signedIn(me));
                if (u == null) throw new XmlRpcException("User not found");
                return page(topics.values().stream().filter(t -> t.authorId.equals(u.id) || t.repliers.contains(u.id)), p, 1, me);
            }
            case "forum.get_subscribed_topics": {
                User u = signedIn(me);
                return page(topics.values().stream().filter(t -> u.topicSubs.contains(t.id)), p, 1, me);
            }
            case "forum.get_subscribed_forums": {
                User u = signedIn(me);
                return u.forumSubs.stream().map(forums::get).map(f -> {
                    HashMap<String, Object> s = forumStruct(f);
                    s.put("has_new", topics.values().stream().anyMatch(t -> t.forumId.equals(f.id) && !u.read.contains(t.id)));
                    return s;
                }).toArray();
            }
            case "forum.get_user_topics":
            case "forum.get_user_reply_topics": {
                User u = findUser(str(p, 1), str(p, 2), me);
                if (u == null) return fail("User not found");
                Predicate<Topic> match = method.equals("forum.get_user_topics")
                        ? t -> t.authorId.equals(u.id) : t -> t.repliers.contains(u.id);
                return ok("topics", topics.values().stream().filter(match).sorted(NEWEST_TOPIC).map(t -> topicStruct(t, me)).toArray());
            }
            case "forum.search_topics": {
                if (me == null && !setting("guest_search")) throw new XmlRpcException(SIGN_IN);
                String q = str(p, 3).toLowerCase(Locale.ROOT);
                return page(topics.values().stream().filter(t -> t.title.toLowerCase(Locale.ROOT).contains(q)
                        || t.text.toLowerCase(Locale.ROOT).contains(q)), p, 1, me);
            }
            case "forum.subscribe_topic":
            case "forum.unsubscribe_topic": {
                if (me == null) return fail(SIGN_IN);
                Topic t = topics.get(str(p, 1));
                if (t == null) return fail("Topic not found");
                if (method.equals("forum.subscribe_topic")) me.topicSubs.add(t.id); else me.topicSubs.remove(t.id);
                return ok();
            }
            case "forum.new_topic": {
                if (me == null) return fail(SIGN_IN);
                Forum forum = forums.get(str(p, 1));
                if (forum == null) return fail("Forum not found");
                if (forum.category) return fail("Topics can't be posted in a category");
                String subject = str(p, 2).trim();
                if (subject.isEmpty()) return fail("The subject is empty");
                Topic t = new Topic();
                t.id = freeId(topics); t.forumId = forum.id; t.authorId = me.id; t.title = subject; t.text = str(p, 3);
                t.postTime = new Date(); t.flags = new HashSet<>();
                topics.put(t.id, t);
                me.read.add(t.id);
                return ok("topic_id", t.id);
            }
            case "forum.get_conversations": {
                if (me == null) return fail(SIGN_IN);
                Stream<Conversation> mine = conversations.values().stream().filter(c -> c.participants.contains(me.id))
                        .sorted(Comparator.comparing((Conversation c) -> c.last).reversed());
                return ok("conversations", paged(mine, p, 1).map(this::conversationStruct).toArray());
            }
            case "forum.new_conversation": {
                if (me == null) return fail(SIGN_IN);
                Object raw = p.length > 1 ? p[1] : null;
                Object[] recipients = raw instanceof Object[] ? (Object[]) raw : raw == null ? new Object[0] : new Object[] {raw};
                Set<String> participants = new LinkedHashSet<>(List.of(me.id));
                for (Object r : recipients) {
                    User u = userByName(text(r));
                    if (u == null) return fail("Unknown user: " + text(r));
                    participants.add(u.id);
                }
                if (participants.size() < 2) return fail("No recipients");
                String subject = str(p, 2).trim();
                if (subject.isEmpty()) return fail("The subject is empty");
                Conversation c = new Conversation();
                c.id = freeId(conversations); c.starterId = me.id; c.title = subject; c.last = new Date();
                c.participants = participants;
                conversations.put(c.id, c);
                return ok("conv_id", c.id);
            }
            default:
                throw new XmlRpcException("Unknown method: " + method);
        }
    }

    private boolean setting(String key) {
        return Boolean.parseBoolean(config.get(key));
    }

    private static User signedIn(User me) throws XmlRpcException {
        if (me == null) throw new XmlRpcException(SIGN_IN);
        return me;
    }

    private User userByName(String name) {
        return users.values().stream().filter(u -> u.name.equals(name)).findFirst().orElse(null);
    }

    /** The user named, else the one with the id, else the fallback (the session user); null when unknown. */
    private User findUser(String name, String id, User fallback) {
        if (!name.isEmpty()) return userByName(name);
        if (!id.isEmpty()) return users.get(id);
        return fallback;
    }

    private static String freeId(Map<String, ?> map) {
        int n = map.size() + 1;
        while (map.containsKey(String.valueOf(n))) n++;
        return String.valueOf(n);
    }

    /** Topics newest activity first, paged by the (page, size) parameters found at p[at], p[at + 1]. */
    private Object[] page(Stream<Topic> list, Object[] p, int at, User me) {
        return paged(list.sorted(NEWEST_TOPIC), p, at).map(t -> topicStruct(t, me)).toArray();
    }

    private static <T> Stream<T> paged(Stream<T> list, Object[] p, int at) {
        int page = Math.max(0, num(p, at)), size = Math.max(0, num(p, at + 1));
        return list.skip((long) page * size).limit(size);
    }

    private HashMap<String, Object> forumStruct(Forum f) {
        return struct("id", f.id, "name", f.name, "description", f.description, "parent_id", f.parentId,
                "is_category", f.category, "can_subscribe", !f.category);
    }

    private HashMap<String, Object> topicStruct(Topic t, User me) {
        User author = users.get(t.authorId);
        return struct("topic_id", t.id, "forum_id", t.forumId, "title", t.title,
                "author", author.name, "author_id", author.id,
                "short_content", t.text.length() > 100 ? t.text.substring(0, 100) : t.text,
                "reply_count", t.repliers.size(), "view_count", t.views, "like_count", t.likes,
                "post_time", t.postTime, "last_reply_time", t.lastReply, "icon_url", author.icon,
                "is_subscribed", me != null && me.topicSubs.contains(t.id),
                "is_closed", t.flags.contains("closed"), "is_deleted", t.flags.contains("deleted"),
                "is_sticky", t.flags.contains("sticky"), "is_announcement", t.flags.contains("announcement"),
                "has_new", me != null && !me.read.contains(t.id));
    }

    private HashMap<String, Object> conversationStruct(Conversation c) {
        HashMap<String, Object> people = new HashMap<>();
        for (String id : c.participants) {
            User u = users.get(id);
            people.put(id, struct("username", u.name.getBytes(StandardCharsets.UTF_8), "icon_url", u.icon == null ? "" : u.icon));
        }
        return struct("id", c.id, "title", c.title, "author", c.starterId, "date", c.last, "users", people);
    }

    /** A struct from key/value pairs; a null value leaves its key out (XML-RPC without extensions has no null). */
    private static HashMap<String, Object> struct(Object... keyValues) {
        HashMap<String, Object> m = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    private static HashMap<String, Object> ok(Object... keyValues) {
        HashMap<String, Object> m = struct(keyValues);
        m.put("result", true);
        m.put("result_text", "");
        return m;
    }

    private static HashMap<String, Object> fail(String message) {
        return struct("result", false, "result_text", message);
    }

    /** Parameter i as text ("" when missing); base64 parameters are read as UTF-8. */
    private static String str(Object[] p, int i) {
        return i < p.length ? text(p[i]) : "";
    }

    private static String text(Object o) {
        if (o == null) return "";
        return o instanceof byte[] ? new String((byte[]) o, StandardCharsets.UTF_8) : o.toString();
    }

    private static int num(Object[] p, int i) {
        if (i >= p.length || p[i] == null) return 0;
        return p[i] instanceof Number ? ((Number) p[i]).intValue() : Integer.parseInt(text(p[i]).trim());
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/host/forum-seed.txt");
        int bound = new ForumServerStub(seed).start(port);
        System.out.println("Forum stand-in listening on http://127.0.0.1:" + bound + "/");
        Thread.currentThread().join();
    }
}

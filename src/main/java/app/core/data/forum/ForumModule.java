package app.core.data.forum;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One forum site: its server address, the config and forum list it serves, and the session.
 */
public class ForumModule {
    public long id;
    /**
     * The site's address; the XML-RPC endpoint lies below it.
     */
    public String url;
    public Map<String, Object> config;
    public Map<String, Object> session;
    public List<Forum> forums = new ArrayList<Forum>();

    public boolean isLoggedIn() {
        return session != null && Boolean.TRUE.equals(session.get("logged_in"));
    }

    public boolean allowsGuestSearch() {
        return config != null && Boolean.TRUE.equals(config.get("guest_search"));
    }

    public boolean supportsReadStatus() {
        return config != null && Boolean.TRUE.equals(config.get("read_status"));
    }
}

package app.core.data.forum;

import java.util.Date;
import java.util.HashMap;

public class Conversation {
    public String id;
    public String title;
    /**
     * The starter's key into users.
     */
    public String author;
    public Date date;
    /**
     * Keyed by user; each value is a map with "username" (bytes) and "icon_url".
     */
    public HashMap<String, Object> users;
}

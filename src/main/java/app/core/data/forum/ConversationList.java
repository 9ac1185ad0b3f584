/*
 * Holds one page of conversations, as getConversations builds them.
 */
package app.core.data.forum;

import java.util.ArrayList;
import java.util.List;

public class ConversationList {
    public List<Conversation> conversations = new ArrayList<Conversation>();
}

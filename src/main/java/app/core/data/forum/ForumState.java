package app.core.data.forum;

/**
 * The item last opened from a list, for the screen that shows it.
 */
public class ForumState {
    public ForumListItem currentItem;
    public Conversation currentConversation;
}

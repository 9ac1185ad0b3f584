/*
 * A topic as ForumManager.topics builds it from a server struct: missing counts become 0 and
 * missing flags become false. displayName, userName and the can* flags are not set there.
 * isApproved starts true, so a topic counts as approved unless something clears it.
 */
package app.core.data.forum;

import java.util.Date;

public class Topic {
    public String forumId;
    public String topicId;
    public String title;
    public String displayName;
    public String userName;
    public String authorName;
    public String shortContent;
    public String iconUrl;
    public Date postTime;
    public Date lastReplyTime;
    public int replyCount;
    public int viewCount;
    public int likeCount;
    public boolean isSticky;
    public boolean isAnnouncement;
    public boolean isClosed;
    public boolean isDeleted;
    public boolean isSubscribed;
    public boolean hasNewPosts;
    public boolean isApproved = true;
    public boolean canBan;
    public boolean canDelete;
    public boolean canMove;
    public boolean canStick;
    public boolean canClose;
    public boolean canApprove;
}

/*
 * A forum or category; parentId stays "-1" unless the server sends parent_id.
 */
package app.core.data.forum;

public class Forum {
    public String id;
    public String name;
    /**
     * "-1" for a top-level forum.
     */
    public String parentId = "-1";
    public boolean isCategory;
    public boolean hasNewPosts;
}

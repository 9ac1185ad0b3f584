package app.core.constant;

public class Constants {

    /**
     * What a ForumTopicFragment lists.
     */
    public enum DisplayMode {
        Timeline, Unread, Participated, Subscribed, StartedBy, RepliedBy, Browse, Search
    }

    /**
     * Screens reported to analytics.
     */
    public enum ScreenType {
        FeedArticleView
    }
}

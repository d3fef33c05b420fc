package app.feed.core;

public class ListTypes {
    /** What an article list shows. */
    public enum DisplayType { All, Module, Media, FeedGroup, FeedQuery, Search, Download, Preview }

    /** Which kind of screen is shown. */
    public enum ViewType { FeedArticleView }
}

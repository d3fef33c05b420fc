package app.feed.dialog;

/** An article list as its search field sees it. */
public interface ArticleHost {
    /** The search was closed. */
    void onSearchClosed();

    boolean k();
}

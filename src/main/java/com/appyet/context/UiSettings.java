package com.appyet.context;

/** How the article lists offer search: 1 in the toolbar menu, 2 as the app bar search field. */
public class UiSettings {
    public int searchLayout = 1;

    public int getSearchLayout() {
        return searchLayout;
    }
}

package com.appyet.context;

import app.feed.core.ListTypes.ViewType;

/** Which kind of screen the app shows now. */
public class ViewState {
    public ViewType currentView;

    public void setCurrentView(ViewType view) {
        currentView = view;
    }
}

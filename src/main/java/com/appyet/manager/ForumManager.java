package com.appyet.manager;

import com.appyet.context.ApplicationContext;

/** Speaks XML-RPC to the forum modules' servers. */
public class ForumManager {
    private final ApplicationContext app;

    public ForumManager(ApplicationContext app) {
        this.app = app;
    }
}

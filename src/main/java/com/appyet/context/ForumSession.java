package com.appyet.context;

import app.data.forum.ForumConversation;

/** What the forum screens hand on to each other. */
public class ForumSession {
    public ForumConversation currentConversation;
}

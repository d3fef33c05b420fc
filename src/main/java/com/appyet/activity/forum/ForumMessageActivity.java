package com.appyet.activity.forum;

import com.health.tv.malayalam.R;

/** Not part of this app: a plain screen that shows what it was given. */
public class ForumMessageActivity extends ForumPlainActivity {
    public ForumMessageActivity() {
        super(R.string.messages);
    }
}

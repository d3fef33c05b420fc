package com.appyet.activity.forum;

import com.health.tv.malayalam.R;

/** Not part of this app: a plain screen that shows what it was given. */
public class ForumProfileActivity extends ForumPlainActivity {
    public ForumProfileActivity() {
        super(R.string.profile);
    }
}

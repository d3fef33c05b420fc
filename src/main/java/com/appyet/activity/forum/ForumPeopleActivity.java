package com.appyet.activity.forum;

import com.health.tv.malayalam.R;

/** Not part of this app: a plain screen that shows what it was given. */
public class ForumPeopleActivity extends ForumPlainActivity {
    public ForumPeopleActivity() {
        super(R.string.people);
    }
}

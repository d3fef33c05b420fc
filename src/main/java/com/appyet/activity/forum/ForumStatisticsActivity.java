/*
 * Shows the module's forum statistics in a ForumStatisticsFragment under a Statistics title.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.health.tv.malayalam.R;

import app.forum.account.ForumStatisticsFragment;

/** The module's forum statistics. */
public class ForumStatisticsActivity extends ForumScreenActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.statistics);
        // Only the first creation adds the fragment; a recreated screen has a saved state and adds
        // none.
        if (savedInstanceState == null) {
            showFragment(new ForumStatisticsFragment());
        }
    }
}

package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.health.tv.malayalam.R;


/**
 * A forum screen for the module of its ARG_MODULE_ID extra: the theme's toolbar as action bar (up
 * goes back) over one frame, forum_screen_frame.
 */
public class ForumScreenActivity extends AppCompatActivity {
    public ApplicationContext app;
    public long moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (ApplicationContext) getApplication();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setContentView(R.layout.forum_screen);

        Toolbar toolbar = findViewById(R.id.forum_toolbar);
        app.themeManager.styleToolbar(toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Shows the fragment in the frame, with the module as its ARG_MODULE_ID argument. */
    protected void showFragment(Fragment fragment) {
        Bundle args = new Bundle();
        args.putLong("ARG_MODULE_ID", moduleId);
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.forum_screen_frame, fragment).commitNow();
    }
}

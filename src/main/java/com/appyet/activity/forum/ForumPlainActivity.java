package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.health.tv.malayalam.R;

/** A forum screen that this app does not have: it shows its title and what it was given (its extras). */
public class ForumPlainActivity extends ForumScreenActivity {
    private final int titleRes;

    public ForumPlainActivity(int titleRes) {
        this.titleRes = titleRes;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(titleRes);

        StringBuilder extras = new StringBuilder();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                extras.append(key).append(": ").append(bundle.get(key)).append('\n');
            }
        }
        TextView text = new TextView(this);
        text.setPadding(48, 48, 48, 48);
        text.setText(extras);
        ((FrameLayout) findViewById(R.id.forum_screen_frame)).addView(text);
    }
}

/*
 * Works in two modes chosen by the ARG_CONVERSATION_ID extra. Without it, the conversation box
 * fragment fills the frame; with it, a text view lists the participants of the conversation held
 * in the forum session. Choosing a conversation in the box starts this same activity with both
 * extras. Results of activities started from here are passed on to the fragment in the frame.
 */
package com.appyet.activity.forum;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.health.tv.malayalam.R;

import app.data.forum.ForumConversation;
import app.forum.account.ForumConversationBoxFragment;

/**
 * The module's conversation box; opened with an ARG_CONVERSATION_ID extra, the conversation chosen
 * there (app.forumSession.currentConversation): its title and participants.
 */
public class ForumConversationActivity extends ForumScreenActivity implements ForumConversationBoxFragment.OnConversationSelectedListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getStringExtra("ARG_CONVERSATION_ID") == null) {
            setTitle(R.string.conversations);
            // On recreation the fragment manager restores the box, so it is added only on a fresh
            // start.
            if (savedInstanceState == null) {
                showFragment(new ForumConversationBoxFragment());
            }
        } else {
            // The conversation comes from the shared session, not from the extra; the id only
            // selects this mode.
            ForumConversation conversation = app.forumSession.currentConversation;
            setTitle(conversation.title);
            TextView text = new TextView(this);
            text.setPadding(48, 48, 48, 48);
            // The participants are the keys of userInfo joined with ", ", for example "a, b".
            text.setText(getString(R.string.participants, TextUtils.join(", ", conversation.userInfo.keySet())));
            ((FrameLayout) findViewById(R.id.forum_screen_frame)).addView(text);
        }
    }

    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        Intent intent = new Intent(this, ForumConversationActivity.class);
        // The cast unboxes the Long so the extra is stored as a long, which ForumScreenActivity
        // reads back with getLongExtra.
        intent.putExtra("ARG_MODULE_ID", (long) moduleId);
        intent.putExtra("ARG_CONVERSATION_ID", conversationId);
        startActivity(intent);
    }

    /** The box starts the new conversation screen from this activity: its result goes to the box. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever fragment is in the frame gets the result; in this mode's other branch the frame
        // holds no fragment and the call is skipped.
        Fragment box = getSupportFragmentManager().findFragmentById(R.id.forum_screen_frame);
        if (box != null) {
            box.onActivityResult(requestCode, resultCode, data);
        }
    }
}

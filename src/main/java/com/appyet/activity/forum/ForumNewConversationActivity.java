/*
 * Screen with recipient, subject and body fields whose send button starts a SendTask. The task
 * copies the field texts in onPreExecute and calls the forum manager in doInBackground. On success
 * it sets result code 1 and finishes; otherwise it shows the result's message or a generic error
 * and stays open.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.health.tv.malayalam.R;

import app.core.service.ServiceResult;
import app.feed.common.BackgroundTask;
import app.feed.util.AppLog;

import java.util.ArrayList;
import java.util.List;

/** Sends a new conversation from the signed-in user; once sent it returns result 1. */
public class ForumNewConversationActivity extends ForumScreenActivity {
    public EditText toView;
    public EditText subjectView;
    public EditText bodyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.new_conversation);
        getLayoutInflater().inflate(R.layout.forum_new_conversation, (FrameLayout) findViewById(R.id.forum_screen_frame), true);
        toView = findViewById(R.id.forum_to);
        subjectView = findViewById(R.id.forum_subject);
        bodyView = findViewById(R.id.forum_body);
        findViewById(R.id.forum_send).setOnClickListener(v -> new SendTask().execute());
    }

    public class SendTask extends BackgroundTask<Void, Void, ServiceResult.Result<String>> {
        public List<String> userNames = new ArrayList<>();
        public String subject;
        public String body;

        @Override
        public void onPreExecute() {
            // Recipients are split on commas and trimmed, and blank entries are dropped: " a, ,b "
            // gives ["a", "b"].
            for (String name : toView.getText().toString().split(",")) {
                if (name.trim().length() > 0) {
                    userNames.add(name.trim());
                }
            }
            // The texts are copied here, so doInBackground works from strings rather than views.
            subject = subjectView.getText().toString();
            body = bodyView.getText().toString();
        }

        @Override
        public ServiceResult.Result<String> doInBackground(Void... params) {
            try {
                // moduleId is the ARG_MODULE_ID extra that ForumScreenActivity read in onCreate.
                return app.forumManager.newConversation(moduleId, userNames, subject, body);
            } catch (Exception ex) {
                AppLog.error(ex);
                // A thrown exception is logged and gives null, which onPostExecute reports with
                // the generic error.
                return null;
            }
        }

        @Override
        public void onPostExecute(ServiceResult.Result<String> result) {
            // A failed result with a non-empty message shows that message; a null or empty message
            // falls through to the generic error.
            if (result != null && result.success) {
                setResult(1);
                finish();
            } else if (result != null && result.message != null && result.message.length() > 0) {
                Toast.makeText(ForumNewConversationActivity.this, result.message, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(ForumNewConversationActivity.this, R.string.standard_error_message, Toast.LENGTH_LONG).show();
            }
        }
    }
}

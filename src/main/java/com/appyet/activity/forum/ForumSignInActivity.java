/*
 * Signs the user in to the current module's forum from a name and password form placed in the
 * screen frame. A click starts a SignInTask, which calls the forum manager in the background and
 * loads the user after a successful sign-in. Its post-execute step then does one of three things:
 * it saves the credentials per module, returns RESULT_OK with the module id and closes; or it
 * shows the server's message; or it shows a generic error when there is no message or the call
 * threw.
 */
package com.appyet.activity.forum;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.health.tv.malayalam.R;

import app.core.model.forum.ForumModule;
import app.core.service.ServiceResult;
import app.feed.common.BackgroundTask;
import app.feed.util.AppLog;

/**
 * Signs in to the module's forum. On success it keeps the credentials in the preferences and
 * returns RESULT_OK with the ARG_MODULE_ID extra; otherwise it shows the server's message and stays.
 */
public class ForumSignInActivity extends ForumScreenActivity {
    public EditText userNameView;
    public EditText passwordView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sign_in);
        getLayoutInflater().inflate(R.layout.forum_sign_in, (FrameLayout) findViewById(R.id.forum_screen_frame), true);
        userNameView = findViewById(R.id.forum_user_name);
        passwordView = findViewById(R.id.forum_password);
        // The user name is trimmed but the password is sent exactly as typed, and each click
        // starts a new task.
        findViewById(R.id.forum_sign_in_button).setOnClickListener(v ->
                new SignInTask(userNameView.getText().toString().trim(), passwordView.getText().toString()).execute());
    }

    public class SignInTask extends BackgroundTask<Void, Void, ServiceResult.Result<Boolean>> {
        public String userName;
        public String password;

        public SignInTask(String userName, String password) {
            this.userName = userName;
            this.password = password;
        }

        @Override
        public ServiceResult.Result<Boolean> doInBackground(Void... params) {
            try {
                app.forumManager.getModule(moduleId);
                ServiceResult.Result<Boolean> result = app.forumManager.signIn(userName, password);
                // loadUser runs only after a successful sign-in, still inside the background step.
                if (result.success) {
                    app.forumManager.loadUser(moduleId);
                }
                return result;
            } catch (Exception ex) {
                // Any exception becomes a null result, which onPostExecute shows as the generic
                // error message.
                AppLog.error(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ServiceResult.Result<Boolean> result) {
            if (result != null && result.success) {
                ForumModule module = app.forumManager.getModule(moduleId);
                // Both values are kept under keys built from the module id, so each forum module
                // keeps its own pair.
                app.preferences.setForumUserName(module, userName);
                app.preferences.setForumPassword(module, password);
                setResult(RESULT_OK, new Intent().putExtra("ARG_MODULE_ID", moduleId));
                finish();
            } else if (result != null && result.message != null && result.message.length() > 0) {
                Toast.makeText(ForumSignInActivity.this, result.message, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(ForumSignInActivity.this, R.string.standard_error_message, Toast.LENGTH_LONG).show();
            }
        }
    }
}

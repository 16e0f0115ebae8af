/*
 * Takes a user name and starts the session. A non-empty name is stored in the default shared
 * preferences under "username" and the static loggedIn flag is set. The activity then hands over
 * to Cache and finishes. An empty name only shows a toast and leaves both the preference and the
 * flag unchanged.
 */
package com.example.jiaqichen.timetravel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

public class Login extends Activity {
    // Notification opens MainActivity for a logged-in user, else Landing
    public static boolean loggedIn = false;

    private EditText username;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        username = findViewById(R.id.username);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("Login");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("Login");
        MobclickAgent.onPause(this);
    }

    public void onClick(View v) {
        String name = username.getText().toString();
        if (name.isEmpty()) {
            Toast.makeText(this, "请输入用户名", Toast.LENGTH_SHORT).show();
        } else {
            // apply writes to disk in the background, but later reads of the same preferences in
            // this process already see the new name.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString("username", name).apply();
            // This is a static field, so it lasts only as long as the process. After a restart it
            // is false again, while the stored name remains.
            loggedIn = true;
            startActivity(new Intent(this, Cache.class));
            // Finishing removes the form from the back stack, so Back from the next screen does
            // not show it again.
            finish();
        }
    }
}

/*
 * Shows the first screen and opens Login when clicked, reporting the page to the Umeng agent
 * between onResume and onPause.
 */
package com.example.jiaqichen.timetravel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.umeng.analytics.MobclickAgent;

public class Landing extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("Landing");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("Landing");
        MobclickAgent.onPause(this);
    }

    /**
     * Landing does not finish, so Back from Login returns here.
     */
    public void onClick(View v) {
        startActivity(new Intent(this, Login.class));
    }
}

/*
 * Hosts the home ViewPager, whose pages come from HomePagerAdapter. It tracks the page with the
 * Umeng agent and opens the diary, feedback and camera screens from its buttons.
 */
package com.example.jiaqichen.timetravel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.umeng.analytics.MobclickAgent;

public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ViewPager pager = findViewById(R.id.pager);
        // The support fragment manager matches the support-library FragmentActivity this class
        // extends.
        pager.setAdapter(new HomePagerAdapter(getSupportFragmentManager()));
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("MainActivity");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MainActivity");
        MobclickAgent.onPause(this);
    }

    /**
     * Chooses the screen by the clicked view's id; an id not listed here does nothing. Each case
     * starts the new activity on top, leaving home in the back stack.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.postDiary:
                startActivity(new Intent(this, PostDiary.class));
                break;
            case R.id.postFeedback:
                startActivity(new Intent(this, PostFeedback.class));
                break;
            case R.id.camera:
                startActivity(new Intent(this, Camera.class));
                break;
        }
    }
}

/*
 * Shows a static intro layout and reports its visible time to the analytics library.
 */
package com.example.jiaqichen.timetravel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.umeng.analytics.MobclickAgent;

public class IntroPageFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.intro_page, container, false);
    }


    @Override
    public void onResume(){
        super.onResume();
        //统计时长
        MobclickAgent.onPageStart("IntroPage");
    }

    @Override
    public void onPause(){
        super.onPause();
        MobclickAgent.onPageEnd("IntroPage");
    }
}

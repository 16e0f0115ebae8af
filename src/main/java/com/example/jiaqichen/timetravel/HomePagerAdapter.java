/*
 * Supplies a fixed three-page pager: page 0 shows the intro, page 1 the user's own diary list and
 * page 2 the other-diary list.
 */
package com.example.jiaqichen.timetravel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.widget.ImageView;

public class HomePagerAdapter extends FragmentPagerAdapter {

    final int PAGE_COUNT = 3;

    ImageView newDiary=null;

    public HomePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public Fragment getItem(int pos) {
        Fragment fragment;
        if (pos == 0){
            fragment = new IntroPageFragment();
        }
        else if (pos == 2){
            fragment = new OtherDiaryListFragment();
            Bundle args = new Bundle();
            // List pages receive their position under the key page; the intro page gets no
            // arguments.
            args.putInt("page", pos);
            fragment.setArguments(args);
        }
        else{
            fragment = new MyDiaryListFragment();
            Bundle args = new Bundle();
            args.putInt("page", pos);
            fragment.setArguments(args);
        }

        return fragment;
    }
}

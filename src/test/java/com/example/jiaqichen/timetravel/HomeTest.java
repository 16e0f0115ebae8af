/*
 * Robolectric tests of the home screen. Alice is logged in through shared preferences and rows are
 * inserted straight into DBHelper. MainActivity is opened and moved to its last page, and the list
 * fragments' ListViews are read back. Each row is checked as one string of its day label, date and
 * content. The helpers logIn, home, page and row are also used by the other test classes.
 */
package com.example.jiaqichen.timetravel;

import static com.example.jiaqichen.timetravel.StartTest.next;
import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home pager and its two diary lists, read from SQLite. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Rule
    public WebService web = new WebService();
    DBHelper db;

    @Before
    public void setUp() {
        db = logIn();
    }

    /** Logs alice in; her diaries are read through the returned database. */
    static DBHelper logIn() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("username", "alice").commit();
        return new DBHelper(RuntimeEnvironment.getApplication());
    }

    /** Opens the home screen on its last page, so that all three pages are made. */
    static MainActivity home(WebService web) {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        // Lets any AsyncTask started while the pages are built run and post back before the views
        // are checked.
        web.flush();
        return main;
    }

    static View page(MainActivity main, Class<? extends Fragment> type) {
        // Returns the view of the first attached fragment of that type, and fails the test when
        // there is none.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment.getView();
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static String row(View page, int position) {
        // The adapter's items are maps with the keys day, date and content.
        Map<?, ?> row = (Map<?, ?>) ((ListView) page.findViewById(R.id.list)).getItemAtPosition(position);
        // For example "第3天 2026/12/02 third".
        return row.get("day") + " " + row.get("date") + " " + row.get("content");
    }

    @Test
    public void pagerHoldsIntroAndBothListsAndButtonsOpenTheScreens() {
        MainActivity main = home(web);
        page(main, IntroPageFragment.class);
        page(main, MyDiaryListFragment.class);
        page(main, OtherDiaryListFragment.class);

        main.findViewById(R.id.postDiary).performClick();
        next(main, PostDiary.class);
        main.findViewById(R.id.postFeedback).performClick();
        next(main, PostFeedback.class);
        main.findViewById(R.id.camera).performClick();
        next(main, Camera.class);
    }

    @Test
    public void myDiariesAreNumberedByDayNewestFirst() {
        db.insertMyDiary("alice", "first", "2026/11/30 08:00:00");
        db.insertMyDiary("alice", "third", "2026/12/02 07:00:00");
        db.insertMyDiary("alice", "second", "2026/11/30 21:00:00");
        db.insertMyDiary("bob", "not mine", "2026/12/01 08:00:00");
        View mine = page(home(web), MyDiaryListFragment.class);

        assertEquals(3, ((ListView) mine.findViewById(R.id.list)).getCount());
        assertEquals("第3天 2026/12/02 third", row(mine, 0));
        assertEquals("第1天 2026/11/30 second", row(mine, 1));
        assertEquals("第1天 2026/11/30 first", row(mine, 2));
        // With rows present, both the guide and the blank text are hidden.
        assertEquals(View.INVISIBLE, mine.findViewById(R.id.guide).getVisibility());
        assertEquals(View.INVISIBLE, mine.findViewById(R.id.blankText).getVisibility());
    }

    @Test
    public void receivedDiariesAreNumberedByDayNewestFirst() {
        // Day 1 is alice's earliest received diary, 12/01, so 12/05 is day 5. Bob's row is left
        // out, which gives a count of 2.
        db.insertOtherDiary("alice", "old", "2026/12/01 08:00:00");
        db.insertOtherDiary("alice", "new", "2026/12/05 08:00:00");
        db.insertOtherDiary("bob", "for bob", "2026/12/03 08:00:00");
        View received = page(home(web), OtherDiaryListFragment.class);

        assertEquals(2, ((ListView) received.findViewById(R.id.list)).getCount());
        assertEquals("第5天 2026/12/05 new", row(received, 0));
        assertEquals("第1天 2026/12/01 old", row(received, 1));
        // With rows present, the received list also hides its arrow.
        assertEquals(View.INVISIBLE, received.findViewById(R.id.arrow).getVisibility());
    }

    @Test
    public void emptyListsShowTheirGuides() {
        MainActivity main = home(web);
        View mine = page(main, MyDiaryListFragment.class);
        View received = page(main, OtherDiaryListFragment.class);
        // When empty, both lists show the guide and the blank text, and only the received list
        // also has the arrow.
        for (int id : new int[]{R.id.guide, R.id.blankText}) {
            assertEquals(View.VISIBLE, mine.findViewById(id).getVisibility());
            assertEquals(View.VISIBLE, received.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, received.findViewById(R.id.arrow).getVisibility());
    }
}

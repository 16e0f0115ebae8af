/*
 * Robolectric tests of the received-diary list. receiveTwo seeds two diaries from bob, both on the
 * local server and in alice's DBHelper table. Two tests long-press the newest row, pick a menu
 * item, and check that server, database and list then agree. The push tests send the push
 * service's custom-message broadcast with a JSON extra naming alice as viewer. They check the
 * stored row, the list and the notification, whose target follows Login.loggedIn.
 */
package com.example.jiaqichen.timetravel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Received diaries: removing one, removing and reporting one, and receiving one by push. */
@RunWith(RobolectricTestRunner.class)
public class ReceivedTest {
    @Rule
    public WebService web = new WebService();
    DBHelper db;

    @Before
    public void setUp() {
        db = HomeTest.logIn();
    }

    /** Bob's two diaries reach alice, on the server and on her phone; her list shows them. */
    View receiveTwo() {
        // This registers alice with the server. With users alice and bob, removing the sender bob
        // leaves only alice, so the random pick for each diary always lands on her.
        web.call("myDiary.php", "ownerName", "alice");
        String[][] diaries = {{"old", "2026/12/01 08:00:00"}, {"new", "2026/12/02 08:00:00"}};
        for (String[] diary : diaries) {
            web.call("addRandomDiaryNew.php", "ownerName", "bob", "content", diary[0],
                    "creationTime", diary[1], "alias", "unknown");
            // No push is sent here, so the phone's copy is inserted directly.
            db.insertOtherDiary("alice", diary[0], diary[1]);
        }
        return HomeTest.page(HomeTest.home(web), OtherDiaryListFragment.class);
    }

    /** Long-presses the list's first row (the newest) and picks the menu item at that place. */
    void longPressFirstAndPick(View received, int item) {
        ListView list = (ListView) received.findViewById(R.id.list);
        // Rows are sorted newest first, so the first child is the diary "new".
        list.getChildAt(0).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 removes the diary, and item 1 removes and reports it.
        shadowOf(menu).clickOnItem(item);
        web.flush();
    }

    JSONArray onServer() throws Exception {
        // Fetches the list afresh on each call, so every assertion sees the server's current
        // state.
        return web.call("otherDiary.php", "userName", "alice").getJSONArray("posts");
    }

    @Test
    public void removeDropsTheDiaryOnServerAndPhone() throws Exception {
        View received = receiveTwo();
        longPressFirstAndPick(received, 0);

        // The server removes the diary whose content and creation time both match, leaving only
        // "old".
        assertEquals(1, onServer().length());
        assertEquals("old", onServer().getJSONObject(0).getString("content"));
        assertEquals("old", db.getData("alice", "otherDiary").get(0).get("content"));
        assertEquals(1, db.getData("alice", "otherDiary").size());
        assertEquals(1, ((ListView) received.findViewById(R.id.list)).getCount());
        assertEquals("第1天 2026/12/01 old", HomeTest.row(received, 0));
    }

    @Test
    public void removeAndReportAlsoKeepsTheReport() throws Exception {
        View received = receiveTwo();
        longPressFirstAndPick(received, 1);

        assertEquals("new", web.server.reports.get(0).get("content"));
        assertEquals("alice", web.server.reports.get(0).get("username"));
        assertEquals("old", onServer().getJSONObject(0).getString("content"));
        assertEquals(1, db.getData("alice", "otherDiary").size());
        assertEquals("第1天 2026/12/01 old", HomeTest.row(received, 0));
    }

    @Test
    public void pushBeforeTheListWasShownIsShownWithIt() {
        // Clears the list fragment's static view, as if the list had never been shown. The row
        // must then come from storage when the list is built later.
        OtherDiaryListFragment.rootView = null;
        // The flag is static and may be left over from another test, so it is set explicitly.
        Login.loggedIn = true;
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED")
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"content\":\"远方的日记\",\"creationTime\":\"2026/12/03 10:00:00\",\"viewerName\":\"alice\"}"));
        web.flush();
        View received = HomeTest.page(HomeTest.home(web), OtherDiaryListFragment.class);
        // This is the only received diary, so it is day 1.
        assertEquals("第1天 2026/12/03 远方的日记", HomeTest.row(received, 0));
    }

    @Test
    public void pushedDiaryIsStoredOnceShownAndNotified() {
        Context app = RuntimeEnvironment.getApplication();
        View received = HomeTest.page(HomeTest.home(web), OtherDiaryListFragment.class);
        Intent push = new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED").putExtra(JPushInterface.EXTRA_EXTRA,
                "{\"content\":\"远方的日记\",\"creationTime\":\"2026/12/03 10:00:00\",\"viewerName\":\"alice\"}");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Login.loggedIn = true;
        app.sendBroadcast(push);
        web.flush();
        // Both pushes use notification id 1, so the second replaces the first.
        android.app.Notification shown = shadowOf(manager).getNotification(1);
        assertEquals("花", shown.extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals("收到一篇新日记", shown.extras.getString(android.app.Notification.EXTRA_TEXT));
        // The notification's PendingIntent opens home for a logged-in user.
        assertEquals(MainActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("第1天 2026/12/03 远方的日记", HomeTest.row(received, 0));

        // The same push again while logged out must not add a second row, and the replaced
        // notification now opens Landing.
        Login.loggedIn = false;
        app.sendBroadcast(push);
        web.flush();
        assertEquals(1, db.getData("alice", "otherDiary").size());
        assertEquals(Landing.class.getName(), shadowOf(shadowOf(manager).getNotification(1).contentIntent)
                .getSavedIntent().getComponent().getClassName());
    }
}

/*
 * Robolectric tests of the start path. Landing's button opens Login, and Login stores the name and
 * opens Cache. Cache fetches the user's diaries from the local server into DBHelper before opening
 * MainActivity. next() is shared with the other test classes to check which activity was started
 * last.
 */
package com.example.jiaqichen.timetravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The start: Landing -> Login -> Cache (sync) -> MainActivity. README's start command runs it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public WebService web = new WebService();

    static Intent next(Activity activity, Class<?> expected) {
        // Takes the oldest activity start not yet checked, so successive calls follow the order of
        // the starts.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void startLogsInSyncsOnceAndOpensHome() {
        // Calling as alice first makes her known to the server, so bob's random diary can only go
        // to her.
        web.call("postDiaryNew.php", "ownerName", "alice", "content", "我的日记",
                "creationTime", "2026/12/01 08:00:00", "alias", "unknown");
        web.call("addRandomDiaryNew.php", "ownerName", "bob", "content", "陌生人的日记",
                "creationTime", "2026/12/02 09:00:00", "alias", "unknown");

        Landing landing = Robolectric.setupActivity(Landing.class);
        landing.findViewById(R.id.start).performClick();
        // Login is built from the intent Landing actually sent.
        Login login = Robolectric.buildActivity(Login.class, next(landing, Login.class)).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText("alice");
        login.findViewById(R.id.login).performClick();
        assertEquals("alice", PreferenceManager.getDefaultSharedPreferences(login).getString("username", null));
        assertTrue(Login.loggedIn);

        Intent cache = next(login, Cache.class);
        // Cache runs twice with the same intent. Each table still holds one row afterwards, so a
        // second sync does not duplicate what the first stored.
        for (int start = 0; start < 2; start++) {
            Cache activity = Robolectric.buildActivity(Cache.class, cache).setup().get();
            web.flush();
            next(activity, MainActivity.class);
        }
        DBHelper db = new DBHelper(login);
        assertEquals("我的日记", db.getData("alice", "myDiary").get(0).get("content"));
        assertEquals(1, db.getData("alice", "myDiary").size());
        assertEquals("陌生人的日记", db.getData("alice", "otherDiary").get(0).get("content"));
        assertEquals(1, db.getData("alice", "otherDiary").size());
    }

    @Test
    public void emptyNameOnlyToasts() {
        // The static flag may be true from an earlier test.
        Login.loggedIn = false;
        Login login = Robolectric.setupActivity(Login.class);
        login.findViewById(R.id.login).performClick();
        assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(Login.loggedIn);
    }

    @Test
    public void syncToastsWhenOfflineOrNoAnswerAndStillOpensHome() {
        // With the server stopped the fetch gets no answer: the toast appears only after flush,
        // yet home still opens.
        web.server.stop();
        Cache noAnswer = Robolectric.buildActivity(Cache.class).setup().get();
        web.flush();
        assertEquals("网络状况不佳，请稍后", ShadowToast.getTextOfLatestToast());
        next(noAnswer, MainActivity.class);

        // Offline, the toast appears right at setup without any flush, so no request is queued
        // before home opens.
        PostTest.goOffline();
        Cache offline = Robolectric.buildActivity(Cache.class).setup().get();
        assertEquals("请检查网络连接", ShadowToast.getTextOfLatestToast());
        next(offline, MainActivity.class);
    }
}

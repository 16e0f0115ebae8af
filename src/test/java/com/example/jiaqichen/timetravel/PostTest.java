/*
 * Robolectric tests of PostDiary and PostFeedback. Each test fills a text field, clicks send and
 * runs the queued tasks with flush. It then checks the latest toast, the local DBHelper rows and
 * what the local server holds, read back through WebService.call. The offline cases clear the
 * active network in Robolectric's ConnectivityManager after checking that empty text is refused.
 */
package com.example.jiaqichen.timetravel;

import static com.example.jiaqichen.timetravel.StartTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Writing a diary and sending feedback. */
@RunWith(RobolectricTestRunner.class)
public class PostTest {
    @Rule
    public WebService web = new WebService();

    @Before
    public void setUp() {
        HomeTest.logIn();
    }

    static void send(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
        activity.findViewById(R.id.send).performClick();
    }

    static void goOffline() {
        Context context = RuntimeEnvironment.getApplication();
        // With no active network info, getActiveNetworkInfo returns null, the usual sign of no
        // connection.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    @Test
    public void diaryIsKeptLocallyAndByTheServerAndHandedToAnotherUser() throws Exception {
        // Calling the service as bob makes the server know him, so the diary alice sends has
        // someone else to go to.
        web.call("myDiary.php", "ownerName", "bob");
        PostDiary post = Robolectric.setupActivity(PostDiary.class);
        send(post, R.id.message, "今天去了海边");
        // Home is already started at the click, before the queued requests run.
        next(post, MainActivity.class);
        web.flush();

        assertEquals("日记已保存", ShadowToast.getTextOfLatestToast());
        // The diary is kept locally under alice in the myDiary table.
        assertEquals("今天去了海边", new DBHelper(post).getData("alice", "myDiary").get(0).get("content"));
        assertEquals("今天去了海边", web.call("myDiary.php", "ownerName", "alice")
                .getJSONArray("posts").getJSONObject(0).getString("content"));
        // Bob is the only other user the server knows, so the random handover must reach him.
        assertEquals("今天去了海边", web.call("otherDiary.php", "userName", "bob")
                .getJSONArray("posts").getJSONObject(0).getString("content"));
    }

    @Test
    public void diaryNoOneCanReceiveIsNeitherKeptNorPosted() throws Exception {
        PostDiary post = Robolectric.setupActivity(PostDiary.class);
        send(post, R.id.message, "今天去了海边");
        web.flush();

        assertEquals("网络状况不佳，请稍后", ShadowToast.getTextOfLatestToast());
        assertTrue(new DBHelper(post).getData("alice", "myDiary").isEmpty());
        assertEquals(0, web.call("myDiary.php", "ownerName", "alice").getJSONArray("posts").length());
    }

    @Test
    public void emptyOrOfflineDiaryIsNotSent() throws Exception {
        PostDiary post = Robolectric.setupActivity(PostDiary.class);
        send(post, R.id.message, "");
        // The empty-text check is hit while still online; only then is the network removed.
        assertEquals("无法发送空日记", ShadowToast.getTextOfLatestToast());
        goOffline();
        send(post, R.id.message, "今天");
        assertEquals("请检查网络连接", ShadowToast.getTextOfLatestToast());
        web.flush();
        // Neither refused attempt starts another screen.
        assertNull(shadowOf(post).getNextStartedActivity());
        assertEquals(0, web.call("myDiary.php", "ownerName", "alice").getJSONArray("posts").length());
    }

    @Test
    public void feedbackIsKeptByTheServer() {
        PostFeedback feedback = Robolectric.setupActivity(PostFeedback.class);
        send(feedback, R.id.feedback, "很好用");
        web.flush();

        assertEquals("谢谢你的反馈", ShadowToast.getTextOfLatestToast());
        // The server keeps the posted fields as they came, so the name is the one the app read
        // from the preferences.
        assertEquals("很好用", web.server.feedback.get(0).get("content"));
        assertEquals("alice", web.server.feedback.get(0).get("username"));
        // After sending, the feedback screen opens home and finishes.
        next(feedback, MainActivity.class);
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void emptyOrOfflineFeedbackIsNotSent() {
        PostFeedback feedback = Robolectric.setupActivity(PostFeedback.class);
        send(feedback, R.id.feedback, "");
        assertEquals("无法发送空反馈", ShadowToast.getTextOfLatestToast());
        goOffline();
        send(feedback, R.id.feedback, "很好用");
        assertEquals("请检查网络连接", ShadowToast.getTextOfLatestToast());
        web.flush();
        assertTrue(web.server.feedback.isEmpty());
    }
}

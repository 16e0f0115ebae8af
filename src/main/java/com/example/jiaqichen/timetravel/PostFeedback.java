/*
 * Collects feedback text from one edit field and, when the text is non-empty and a network is
 * connected, posts it with the saved username to a feedback web service on a background task.
 * onClick validates the input and starts PostFeedbackToServer. Its onPreExecute shows a progress
 * dialog, doInBackground fills the params map and reads the JSON reply's success flag and message,
 * and onPostExecute dismisses the dialog and shows a toast. On success the task opens MainActivity
 * and finishes this screen. Analytics page and session tracking are paired between onResume and
 * onPause.
 */
package com.example.jiaqichen.timetravel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PostFeedback extends Activity {
    /**
     * Created in onPreExecute and dismissed either in doInBackground on success or in
     * onPostExecute; it is null until the first send.
     */
    private ProgressDialog pDialog;
    JSONParser jsonParser;
    private static final String ADD_FEEDBACK_URL = "http://feedback-host.example/webservice/addFeedback.php";
    /**
     * Keys read from the JSON reply: success must equal 1 for the feedback to count as added, and
     * message holds the text shown to the user.
     */
    private static final String TAG_SUCCESS = "success";
    private static final String TAG_MESSAGE = "message";
    /**
     * Static, so one map is shared by every instance and task; each send overwrites the same two
     * keys instead of building a new map.
     */
    private static HashMap<String, String> params = new HashMap<String, String>();
    private EditText feedback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_feedback);
        feedback = findViewById(R.id.feedback);
    }

    public void onResume(){
        super.onResume();
        // Paired with the calls in onPause so each visit to this page is timed.
        MobclickAgent.onPageStart("PostFeedback");
        MobclickAgent.onResume(this);
    }

    public void onPause(){
        super.onPause();
        MobclickAgent.onPageEnd("PostFeedback");
        MobclickAgent.onPause(this);
    }


    /**
     * Returns false when getActiveNetworkInfo gives null or the network is not connected, so the
     * offline toast appears instead of a request.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    public void onClick(View v) {
        String post_content = feedback.getText().toString();
        // Empty text is rejected before the network check; whitespace alone is not empty here, so
        // it is sent.
        if (post_content.isEmpty()) {
            Toast.makeText(this, "无法发送空反馈", Toast.LENGTH_SHORT).show();
        } else {
            if (isOnline()) {
                new PostFeedbackToServer().execute(post_content);
                MobclickAgent.onEvent(this,"PostDiary");
            } else {
                Toast.makeText(this, "请检查网络连接", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Takes the feedback text as args[0] and returns the server message, or null when no JSON came
     * back or a key could not be read.
     */
    class PostFeedbackToServer extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(PostFeedback.this);
            pDialog.setMessage("发送中..");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            String message = null;
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(PostFeedback.this);
            // Falls back to "unknown" when no username has been saved.
            String post_username = prefs.getString("username", "unknown");

            try {
                params.put("username", post_username);
                params.put("content", args[0]);

                Log.d("request!", "starting");
                jsonParser = new JSONParser();
                JSONObject json = jsonParser.makeHttpRequest(
                        ADD_FEEDBACK_URL, "POST", params, null);
                // A null reply leaves message null, which onPostExecute turns into the
                // poor-network toast.
                if (json != null) {
                    Log.d("Post Feedback attempt", json.toString());
                    if (json.getInt(TAG_SUCCESS) == 1) {
                        Log.d("Feedback Added!", json.toString());
                        // On success this activity opens MainActivity and finishes, so the
                        // dialog goes first (dismiss is safe from any thread); onPostExecute
                        // sees isFinishing() as true and leaves it.
                        pDialog.dismiss();
                        Intent i = new Intent(PostFeedback.this, MainActivity.class);
                        startActivity(i);
                        finish();
                        // Read after finish() so the success text still reaches onPostExecute as
                        // its result.
                        message = json.getString(TAG_MESSAGE);
                    } else {
                        Log.d("Feedback Failure!", json.getString(TAG_MESSAGE));
                        message = json.getString(TAG_MESSAGE);
                    }
                }
            } catch (JSONException e) {
                // A missing or non-integer key lands here and leaves message null, so the fallback
                // toast is shown.
                e.printStackTrace();
            }
            return message;
        }

        @Override
        protected void onPostExecute(String result) {
            // dismiss the dialog once the request is done
            if (!PostFeedback.this.isFinishing()) {
                pDialog.dismiss();
            }
            // For example, a reply of {"success":0,"message":"x"} shows x, while no reply at all
            // shows the fallback text.
            if (result != null) {
                Toast.makeText(PostFeedback.this, result, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(PostFeedback.this, "网络状况不佳，请稍后", Toast.LENGTH_SHORT).show();
            }

        }

    }
}

/*
 * Lets the user write a diary entry and send it. onClick rejects empty text and offline devices,
 * stamps the entry with the current time in the PRC zone and fills the shared params map. It then
 * opens MainActivity, finishes this activity and runs AddRandom. Only if AddRandom succeeds does
 * its completion save the entry locally, unless the same user and time already exist, and start
 * PostDiaryToServer, which sends the same params and shows the server's message. params and
 * addRandomSuccess are shared between the click handler and both tasks.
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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class PostDiary extends Activity {
    private static final String POST_COMMENT_URL = "http://diary-server.example/webservice/postDiaryNew.php";
    private static final String ADD_RANDOM_URL = "http://diary-server.example/webservice/addRandomDiaryNew.php";

    private EditText message;
    JSONParser jsonParser;
    private ProgressDialog pDialog;
    /**
     * Request body for both tasks, holding ownerName, content, creationTime and alias, filled on
     * each click.
     */
    private HashMap<String, String> params = new HashMap<String, String>();

    private static final String TAG_SUCCESS = "success";
    private static final String TAG_MESSAGE = "message";
    /**
     * Starts true and is cleared only by AddRandom; the completion callback in onClick reads it to
     * decide whether to save and post.
     */
    private boolean addRandomSuccess = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_diary);

        message = findViewById(R.id.message);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("PostDiary");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("PostDiary");
        MobclickAgent.onPause(this);
    }

    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Offline means either no active network or one that is not connected.
        return netInfo != null && netInfo.isConnected();
    }

    public void onClick(View v) {
        final String post_content = message.getText().toString();
        final SharedPreferences sp;
        // 判断日记是否为空
        if (post_content.isEmpty()) {
            Toast.makeText(PostDiary.this, "无法发送空日记", Toast.LENGTH_SHORT).show();
        } else {
            if (isOnline()) {
                // 获取当前时间
                Date date = new Date();
                // Same "yyyy/MM/dd HH:mm:ss" pattern the diary lists parse, so their ten-character
                // date prefix and their sorting work on this value.
                DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                df.setTimeZone(TimeZone.getTimeZone("PRC"));
                String ChinaTime = df.format(date);

                sp = PreferenceManager.getDefaultSharedPreferences(this);
                String post_username = sp.getString("username", "unknown");
                // Alias from preferences, sent with the entry; "unknown" when none is stored.
                String alias = sp.getString("alias", "unknown");

                params.put("ownerName", post_username);
                params.put("content", post_content);
                params.put("creationTime", ChinaTime);
                params.put("alias", alias);

                // The activity finishes before the tasks run; their callbacks still use
                // PostDiary.this, and PostDiaryToServer checks isFinishing before touching its
                // dialog.
                Intent i = new Intent(this, MainActivity.class);
                startActivity(i);
                finish();

                // The server post is chained inside this callback, so it starts only after
                // AddRandom's result is known.
                new AddRandom() {
                    @Override
                    protected void onPostExecute(String result) {
                        if (addRandomSuccess){
                            DBHelper mydb = new DBHelper(PostDiary.this);
                            // User name plus timestamp is the duplicate check, so the same entry
                            // is stored locally at most once.
                            if (!mydb.CheckDataExistsInMyDiary(post_username, ChinaTime)) {
                                mydb.insertMyDiary(post_username, post_content, ChinaTime);
                            }
                            new PostDiaryToServer().execute();
                            MobclickAgent.onEvent(PostDiary.this, "PostDiary");
                        } else {
                            Toast.makeText(PostDiary.this, "网络状况不佳，请稍后", Toast.LENGTH_SHORT).show();
                        }
                    }
                }.execute();
            } else{
                Toast.makeText(PostDiary.this, "请检查网络连接", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Background Async Task to call the add-random-diary service
     */
    class AddRandom extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            // Returns the server's message or null; failure is signalled through addRandomSuccess,
            // which a null reply, a success value other than 1 or a JSON error each clear.
            String result = null;

            try {
                jsonParser = new JSONParser();
                JSONObject json = jsonParser.makeHttpRequest(ADD_RANDOM_URL,
                        "POST", params, null);
                if (json == null) {
                    addRandomSuccess = false;
                } else {
                    // getInt throws JSONException when "success" is missing, and the catch below
                    // turns that into a failure.
                    if (json.getInt(TAG_SUCCESS) == 1) {
                        // Diary added successfully
                        Log.d("Diary Added!", json.toString());
                        result = json.getString(TAG_MESSAGE);
                    } else {
                        // failed to add Diary
                        Log.d("Diary Failure!", json.getString(TAG_MESSAGE));
                        addRandomSuccess = false;
                        result = json.getString(TAG_MESSAGE);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                addRandomSuccess = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
        }

    }

    /**
     * Background Async Task to post the diary to the server
     */
    class PostDiaryToServer extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Kept in the field so onPostExecute can dismiss the same dialog.
            pDialog = new ProgressDialog(PostDiary.this);
            pDialog.setMessage("发送中..");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            if (!isFinishing()) {
                pDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... args) {
            // Holds the server's message whether success is 1 or not; it stays null when there is
            // no reply or the JSON can't be read.
            String result = null;

            try {
                Log.d("request!", "starting");
                jsonParser = new JSONParser();
                JSONObject json = jsonParser.makeHttpRequest(POST_COMMENT_URL,
                        "POST", params, null);
                if (json != null) {
                    Log.d("Post Diary attempt", json.toString());

                    if (json.getInt(TAG_SUCCESS) == 1) {
                        // Diary added successfully
                        Log.d("Diary Added!", json.toString());
                        result = json.getString(TAG_MESSAGE);
                    } else {
                        // failed to add Diary
                        Log.d("Diary Failure!", json.getString(TAG_MESSAGE));
                        result = json.getString(TAG_MESSAGE);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // dismiss the dialog once done
            if (!isFinishing()) {
                pDialog.dismiss();
            }
            // The server's own message is shown for both outcomes; only a null result gets the
            // fixed network-error text.
            if (result != null) {
                Toast.makeText(PostDiary.this, result, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(PostDiary.this, "网络状况不佳，请稍后", Toast.LENGTH_SHORT).show();
            }
        }

    }

}

/*
 * Refreshes the local diary database from the server during launch, then hands off to
 * MainActivity. onCreate opens the shared DBHelper. When a network is connected it starts two
 * background tasks: one pulls the user's own diary and one pulls diaries from others. Each task's
 * method posts the stored username, parses the returned posts array and inserts only posts not
 * already stored for that user and time. The activity starts MainActivity and finishes at once,
 * without waiting for the tasks.
 */
package com.example.jiaqichen.timetravel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cache extends Activity {

    private static final String GET_MY_DIARY_URL = "http://timetravel.example/webservice/myDiary.php";
    private static final String OTHER_DIARY_URL = "http://timetravel.example/webservice/otherDiary.php";

    private static final String TAG_CONTENT = "content";
    private static final String TAG_POSTS = "posts";
    private static final String TAG_CREATION_TIME = "creationTime";
    private static final String TAG_DIARY_ID = "diaryID";

    /**
     * Static so this activity and its background tasks share one helper; onCreate assigns it
     * before any task is started, so the update methods find it set.
     */
    private static DBHelper mydb=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mydb = new DBHelper(this);

        // When offline, nothing is downloaded and only a short toast is shown; navigation to
        // MainActivity still proceeds below.
        if (isOnline()) {
            new LoadMyDiary().execute();

            new LoadOtherDiary().execute();
        } else {
            Toast.makeText(this, "请检查网络连接", Toast.LENGTH_SHORT).show();
        }

        // Runs right after the tasks are queued, not after they complete, so MainActivity can open
        // before the new posts are stored.
        Intent gotoIntent = new Intent(this, MainActivity.class);
        startActivity(gotoIntent);
        finish();
    }

    @Override
    public void onResume(){
        super.onResume();
        //统计时长
        MobclickAgent.onPageStart("Cache");
        MobclickAgent.onResume(this);

    }

    @Override
    public void onPause(){
        super.onPause();
        // Closes the analytics page span that onResume opened under the same name.
        MobclickAgent.onPageEnd("Cache");
        MobclickAgent.onPause(this);
    }

    /**
     * Runs updateMyDiaryJSONdata off the UI thread, because it makes a blocking network request
     * and writes to the database; the Boolean result is always null and onPostExecute only passes
     * it to the superclass.
     */
    public class LoadMyDiary extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            updateMyDiaryJSONdata();
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }
    }


    /**
     * Fetches the current user's own posts and merges them into the myDiary table. The username
     * comes from default SharedPreferences, falling back to "unknown" when none was saved, and is
     * sent as ownerName. A null reply from the parser is treated as a network problem and only
     * triggers a toast. Posts are deduplicated by owner plus creationTime: if the server returns
     * three posts and one already has a row with the same owner and time, two rows are inserted.
     */
    public void updateMyDiaryJSONdata() {
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(this);
        String post_username = sharedPref.getString("username",
                "unknown");
        try {// Building Parameters
            HashMap<String, String> params = new HashMap<>();

            params.put("ownerName", post_username);

            JSONParser jsonParser = new JSONParser();
            Log.d("request!", "starting");

            JSONObject json = jsonParser.makeHttpRequest(GET_MY_DIARY_URL, "POST", params,null);

            if (json==null){
                // this runs on a background thread, so the toast is posted to the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Cache.this, "网络状况不佳，请稍后", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            else {
                // looping through the posts returned
                JSONArray myDiary = json.getJSONArray(TAG_POSTS);

                // A reply without a posts array, or a post missing content or creationTime, throws
                // JSONException, which the catch logs; posts handled before the failing one stay
                // inserted.
                for (int i = 0; i < myDiary.length(); i++) {
                    JSONObject c = myDiary.getJSONObject(i);
                    String content = c.getString(TAG_CONTENT);
                    String creationTime = c.getString(TAG_CREATION_TIME);
                    //if this post is not in the local database, insert into database
                    if(!mydb.CheckDataExistsInMyDiary(post_username, creationTime)) {
                        mydb.insertMyDiary(post_username, content, creationTime);
                    }
                }
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as LoadMyDiary, driving updateOtherDiaryJSONdata off the UI thread.
     */
    public class LoadOtherDiary extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            updateOtherDiaryJSONdata();
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }
    }


    /**
     * Mirrors updateMyDiaryJSONdata but sends the username as userName to the other-diary endpoint
     * and stores results in otherDiary with that user as viewer. The server's creationTime is
     * written into the receivedTime column, and duplicates are checked by viewer plus that time.
     */
    public void updateOtherDiaryJSONdata() {
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(this);
        String post_username = sharedPref.getString("username",
                "unknown");
        try {// Building Parameters
            HashMap<String, String> params = new HashMap<>();

            params.put("userName", post_username);

            JSONParser jsonParser = new JSONParser();
            Log.d("request!", "starting");

            JSONObject json = jsonParser.makeHttpRequest(OTHER_DIARY_URL, "POST", params,null);

            if (json==null){
                // this runs on a background thread, so the toast is posted to the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Cache.this, "网络状况不佳，请稍后", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            else{
                // looping through the posts returned
                JSONArray otherDiary = json.getJSONArray(TAG_POSTS);

                for (int i = 0; i < otherDiary.length(); i++) {
                    JSONObject c = otherDiary.getJSONObject(i);
                    String content = c.getString(TAG_CONTENT);
                    String creationTime = c.getString(TAG_CREATION_TIME);
                    //if this post is not in the local database, insert into database
                    if(!mydb.CheckDataExistsInOtherDiary(post_username, creationTime)) {
                        mydb.insertOtherDiary(post_username, content, creationTime);
                    }
                }
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when an active network exists and reports itself connected; with no active network
     * the info is null and the result is false.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }
}

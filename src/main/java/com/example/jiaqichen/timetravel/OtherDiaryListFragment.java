/*
 * Shows diaries received from other users, stored as "otherDiary" rows in DBHelper, and refreshes
 * the list as pushes arrive. JPushReceiver stores each incoming diary unless its viewer name and
 * creation time already exist, then starts LoadFromSQlite and posts a notification. The fragment
 * starts the same task when it is created and when it resumes. LoadFromSQlite fills the static
 * resultList on a worker thread, then updateList binds it to the static listView. A long press
 * records the chosen row in itemInfo, and the remove or report task sends that map to the server
 * and passes its content to DBHelper.deleteFromOtherDiary.
 */
package com.example.jiaqichen.timetravel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class OtherDiaryListFragment extends Fragment {
    /**
     * Static so the static receiver and tasks can reach the view; it stays null until onCreateView
     * has run, which updateList checks.
     */
    static View rootView = null;
    private static ListView listView;
    /**
     * Row picked in the most recent context menu; the remove and report tasks read it later, so
     * onCreateContextMenu must have set it before either runs.
     */
    private static HashMap<String, String> itemInfo;
    /**
     * Assigned in onCreateView and used by the remove and report tasks; LoadData and the receiver
     * create their own DBHelper.
     */
    private static DBHelper mydb;
    private static ArrayList<HashMap<String, String>> resultList;
    private static final String TAG_CREATION_TIME = "creationTime";
    private static final String TAG_CONTENT = "content";
    private static final String REMOVE_DIARY_URL = "http://diary-server.example/webservice/remove.php";
    private static final String REPORT_DIARY_URL = "http://diary-server.example/webservice/removeAndReport.php";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                  Bundle savedInstanceState) {
        mydb = new DBHelper(getContext());
        rootView = inflater.inflate(R.layout.other_diary, container, false);
        listView = rootView
                .findViewById(R.id.list);
        // Registers the list so a long press calls onCreateContextMenu.
        registerForContextMenu(listView);
        // The Context is passed into the task because LoadData and updateList are static and have
        // no fragment to ask.
        new LoadFromSQlite().execute(getContext());

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("OtherDiaryList");
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("OtherDiaryList");
        new LoadFromSQlite().execute(getContext());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                     ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v.getId() == R.id.list) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int position = info.position;
            ListView list = (ListView) v;

            // SimpleAdapter returns the map held in resultList, so adding "username" below changes
            // that row in place; the whole map then becomes the POST body for the server call.
            itemInfo = (HashMap<String, String>) list.getItemAtPosition(position);
            String post_username = PreferenceManager.getDefaultSharedPreferences(getContext())
                    .getString("username", "unknown");

            // Attaches the current user's name, so the request identifies who removes or reports
            // the entry.
            itemInfo.put("username", post_username);
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.menu_list,menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        switch (item.getItemId()) {
            case R.id.remove:
                // The reload is started right after the removal task rather than from its
                // completion.
                new RemoveDiary().execute();
                new LoadFromSQlite().execute(getContext());
                return true;
            case R.id.removeAndReport:
                new ReportDiary().execute();
                new LoadFromSQlite().execute(getContext());
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sends the selected row to the remove endpoint, then passes its content to
     * deleteFromOtherDiary; the server's reply is discarded.
     */
    public static class RemoveDiary extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... arg0) {
            invokeScript();
            mydb.deleteFromOtherDiary(itemInfo.get(TAG_CONTENT));
            return null;
        }

        private void invokeScript () {
            JSONParser jsonParser = new JSONParser();
            jsonParser.makeHttpRequest(REMOVE_DIARY_URL, "POST", itemInfo, null);
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    /**
     * Same steps as RemoveDiary, but the row goes to the report endpoint.
     */
    public static class ReportDiary extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... arg0) {
            invokeScript();
            mydb.deleteFromOtherDiary(itemInfo.get(TAG_CONTENT));
            return null;
        }

        private void invokeScript () {
            JSONParser jsonParser = new JSONParser();
            jsonParser.makeHttpRequest(REPORT_DIARY_URL, "POST", itemInfo, null);
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    /**
     * Static loader run on the task's worker thread. It replaces resultList with the user's
     * "otherDiary" rows, sorts them by creation time, numbers days from the oldest date and
     * reverses the list so the newest comes first. A ParseException leaves the remaining rows
     * unlabelled and the list unreversed.
     */
    public static void LoadData(Context context) {
        String post_username = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("username", "unknown");
        try {
            DBHelper mydb = new DBHelper(context);
            resultList = mydb.getData(post_username, "otherDiary");

            //对日记按时间排序
            final DateFormat dateFormat1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            // Unparsable times sort first, because a null date compares lower than any real date.
            Collections.sort(resultList, new Comparator<HashMap<String, String>>() {
                @Override
                public int compare(HashMap<String, String> m1, HashMap<String, String> m2) {
                    Date date1 = null;
                    try {
                        date1 = dateFormat1.parse(m1.get(TAG_CREATION_TIME));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    Date date2 = null;
                    try {
                        date2 = dateFormat1.parse(m2.get(TAG_CREATION_TIME));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if (date1 == null) return date2 == null ? 0 : -1;
                    else return date2 == null ? 1 : date1.compareTo(date2);
                }
            });

            //计算天数
            DateFormat dateFormat2 = new SimpleDateFormat("yyyy/MM/dd");
            // UTC has no daylight saving, so days are whole
            dateFormat2.setTimeZone(TimeZone.getTimeZone("UTC"));
            //记录当前日期以及日记的天数
            String currentDateString = null;
            // The count starts at 1 on the oldest date and adds the calendar gap at each date
            // change, so entries three days apart get day 1 and day 4.
            int day = 1;
            for (int i = 0; i < resultList.size(); i++) {
                HashMap<String, String> element = resultList.get(i);
                String creationTime = element.get(TAG_CREATION_TIME);

                //取日期
                String date = creationTime.substring(0, 10);
                // The date string is parsed in UTC, so the gap between two dates is an exact
                // number of 24-hour days.
                Date date1 = dateFormat2.parse(date);

                //only care days
                if (!date.equals(currentDateString)) {
                    if (currentDateString != null) {
                        Date date2 = dateFormat2.parse(currentDateString);
                        long diff = date1.getTime() - date2.getTime();
                        long gap = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                        day += gap;
                    }
                    currentDateString = date;
                }
                // Rows on the same date share one label; the map is changed in place, so the
                // adapter sees the new keys.
                element.put("day", "第" + day + "天");
                element.put("date", date);
            }
            // newest diary is first
            Collections.reverse(resultList);

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new SimpleAdapter on every call, so the list shows whatever the latest load put in
     * resultList; the guide, blank text and arrow are visible only when it is empty.
     */
    private static void updateList(Context context) {
        // not shown yet: onCreateView loads the list
        if (rootView == null) return;
        if (resultList.size() > 0) {
            rootView.findViewById(R.id.guide).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.blankText).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.arrow).setVisibility(View.INVISIBLE);

            ListAdapter adapter = new SimpleAdapter(context, resultList,
                    R.layout.single_post, new String[]{TAG_CONTENT, "day", "date"}, new int[]{R.id.message, R.id.day, R.id.date});

            listView.setAdapter(adapter);

        } else {
            rootView.findViewById(R.id.guide).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.blankText).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
        }
    }

    // Receive diary from JPush & store in sqlite & show the list
    public static class JPushReceiver extends BroadcastReceiver {
        private static final String TAG = "JPush";

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();

            try {
                // Only broadcasts whose extras carry a JSON payload under EXTRA_EXTRA are handled.
                if (bundle.getString(JPushInterface.EXTRA_EXTRA) != null) {

                    //是自定义消息
                    JSONObject json = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));

                    // optString gives an empty string for a missing key, so absent fields are
                    // stored as empty strings instead of throwing.
                    String content = json.optString("content");
                    String creationTime = json.optString("creationTime");
                    String viewerName = json.optString("viewerName");

                    DBHelper mydb = new DBHelper(context);
                    // Viewer name plus creation time is the duplicate key, so a repeated push is
                    // not inserted twice; the reload and the notification still run.
                    if (!mydb.CheckDataExistsInOtherDiary(viewerName, creationTime)) {
                        mydb.insertOtherDiary(viewerName, content, creationTime);
                    }
                    // Refreshes the visible list if the fragment's view exists; updateList returns
                    // early otherwise.
                    new LoadFromSQlite().execute(context);
                    // A notification is posted for every handled push, duplicates included.
                    Notification.show("花", "收到一篇新日记");
                }
            } catch (JSONException e) {
                Log.e(TAG, "Get message extra JSON error!");
            }

        }
    }

    /**
     * The Context is both the parameter and the result, so the static LoadData and updateList both
     * receive it.
     */
    public static class LoadFromSQlite extends AsyncTask<Context, Context, Context> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Context doInBackground(Context... args) {
            LoadData(args[0]);
            return args[0];
        }

        @Override
        protected void onPostExecute(Context context) {
            updateList(context);
        }
    }

}

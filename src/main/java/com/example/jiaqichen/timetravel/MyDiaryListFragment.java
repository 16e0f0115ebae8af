/*
 * Shows the logged-in user's own diary entries in a list. Each time the view is created or the
 * fragment resumes, a LoadFromSQlite task reads the "myDiary" rows for the stored username from
 * DBHelper on a worker thread. It sorts them by creation time, labels each with a running day
 * number and its date, and reverses them so the newest comes first, then binds them to the list on
 * the UI thread. resultList is the state shared between that background load and updateList, so
 * updateList may only run after LoadData has assigned it. When there are no entries, the guide and
 * blank views are shown instead.
 */
package com.example.jiaqichen.timetravel;

import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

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

public class MyDiaryListFragment extends Fragment {
    /**
     * Inflated layout kept so updateList can find the list and placeholder views after the
     * background load finishes.
     */
    View rootView = null;
    private static final String TAG_CREATION_TIME = "creationTime";
    private static final String TAG_CONTENT = "content";
    /**
     * Rows from DBHelper.getData, each a map with at least "creationTime" and "content"; LoadData
     * adds the "day" and "date" keys that the adapter binds.
     */
    private ArrayList<HashMap<String, String>> resultList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.my_diary, container, false);
        // Loads in the background so the database read and date parsing stay off the UI thread;
        // onResume also starts a load each time the fragment comes back.
        new LoadFromSQlite().execute();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page tracking start, paired with onPageEnd in onPause.
        MobclickAgent.onPageStart("MyDiaryList");
        new LoadFromSQlite().execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MyDiaryList");
    }

    /**
     * Runs on the LoadFromSQlite worker thread, assigning resultList and rewriting its maps in
     * place. A ParseException from a malformed creation time stops labelling midway, which leaves
     * later rows without "day" and "date" and the list unreversed.
     */
    public void LoadData() {
        // The "username" preference selects whose diaries are read; "unknown" is used when none is
        // stored.
        String post_username = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getString("username", "unknown");

        try {
            DBHelper mydb = new DBHelper(getContext());
            resultList = mydb.getData(post_username, "myDiary");

            //对日记按时间排序
            final DateFormat dateFormat1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            // Sorts ascending by full timestamp; an entry whose time fails to parse gets a null
            // date and is ordered before every parsable one.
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
            // Day 1 is the oldest entry's date; each later date adds its calendar-day gap, so days
            // without entries still advance the count.
            int day = 1;
            for (int i = 0; i < resultList.size(); i++) {
                HashMap<String, String> element = resultList.get(i);
                String creationTime = element.get(TAG_CREATION_TIME);

                //取日期
                String date = creationTime.substring(0, 10);
                // Parsed in UTC so consecutive dates differ by exact multiples of 24 hours.
                Date date1 = dateFormat2.parse(date);

                //only care days
                if (!date.equals(currentDateString)) {
                    if (currentDateString != null) {
                        Date date2 = dateFormat2.parse(currentDateString);
                        long diff = date1.getTime() - date2.getTime();
                        // The difference is a whole number of days in milliseconds, e.g. 259200000
                        // ms converts to 3.
                        long gap = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                        day += gap;
                    }
                    currentDateString = date;
                }
                // Label is the day number inside the "第…天" pattern, bound to each row's day view.
                element.put("day", "第" + day + "天");
                element.put("date", date);
            }
            // newest diary is first
            Collections.reverse(resultList);

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private void updateList() {
        // Called from onPostExecute only after LoadData has assigned resultList; an empty list
        // shows the placeholders instead of the list.
        if (resultList.size() > 0) {
            rootView.findViewById(R.id.guide).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.blankText).setVisibility(View.INVISIBLE);

            // Maps the "content", "day" and "date" keys to the message, day and date views of each
            // single_post row.
            ListAdapter adapter = new SimpleAdapter(getContext(), resultList,
                    R.layout.single_post, new String[]{TAG_CONTENT, "day", "date"}, new int[]{R.id.message, R.id.day, R.id.date});

            ListView listView = rootView
                    .findViewById(R.id.list);
            listView.setAdapter(adapter);

            // Clicks on a row are accepted but do nothing.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                }
            });
        } else {
            rootView.findViewById(R.id.guide).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.blankText).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs LoadData off the UI thread and then updateList on it; the Boolean result is not used.
     */
    public class LoadFromSQlite extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            LoadData();
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            updateList();
        }
    }
}

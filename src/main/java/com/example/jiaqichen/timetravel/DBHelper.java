/*
 * Manages the local SQLite store flower.db, at version 1, with two tables. myDiary holds a user's
 * own posts with owner and creation time, and otherDiary holds posts received by a viewer with a
 * received time. The tables declare no keys or unique constraints, so duplicates are kept out only
 * by callers checking before they insert. getData reads either table into a list of maps that use
 * the same content and creationTime keys for both.
 */
package com.example.jiaqichen.timetravel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class DBHelper extends SQLiteOpenHelper {

    public static final String VIEWER_NAME = "viewerName";
    public static final String OWNER_NAME = "ownerName";
    public static final String CONTENT = "content";
    public static final String Creation_TIME = "creationTime";
    public static final String Received_TIME = "receivedTime";
    public static final String MY_DIARY_TABLE_NAME = "myDiary";
    public static final String OTHER_DIARY_TABLE_NAME = "otherDiary";
    public static final String DATABASE_NAME = "flower.db";

    public DBHelper(Context context)
    {
        // Version 1; raising it runs onUpgrade, which drops both tables and loses their rows.
        super(context, DATABASE_NAME , null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE " + MY_DIARY_TABLE_NAME + "(" + OWNER_NAME + " TEXT, " + CONTENT + " TEXT, " + Creation_TIME + " TEXT)");
        db.execSQL("CREATE TABLE " + OTHER_DIARY_TABLE_NAME + "(" + VIEWER_NAME + " TEXT, " + CONTENT + " TEXT, " + Received_TIME + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any upgrade discards all stored diaries and recreates empty tables.
        db.execSQL("DROP TABLE IF EXISTS " + MY_DIARY_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + OTHER_DIARY_TABLE_NAME);
        onCreate(db);
    }

    public boolean insertMyDiary (String ownerName, String content, String creationTime)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(OWNER_NAME, ownerName);
        contentValues.put(CONTENT, content);
        contentValues.put(Creation_TIME, creationTime);
        // The row id from insert is not checked, so the method always returns true.
        db.insert(MY_DIARY_TABLE_NAME, null, contentValues);
        return true;
    }

    public boolean insertOtherDiary (String viewerName, String content, String receivedTime)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(CONTENT, content);
        contentValues.put(VIEWER_NAME, viewerName);
        contentValues.put(Received_TIME, receivedTime);
        db.insert(OTHER_DIARY_TABLE_NAME, null, contentValues);
        return true;
    }

    public ArrayList<HashMap<String, String>> getData (String userName, String tablename)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = null;
        // Any table name other than myDiary queries otherDiary.
        if (tablename.equals("myDiary")) {
            res = db.rawQuery("select * from myDiary where ownerName =?", new String[]{userName});
        }

        else{
            String sql = "SELECT * FROM otherDiary where viewerName =?";
            res = db.rawQuery(sql,new String[]{userName});
        }

        // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list is returned.
        res.moveToFirst();

        ArrayList<HashMap<String, String>> getdatalist = new ArrayList<>();

        while (res.isAfterLast() == false)
        {
            HashMap<String, String> map = new HashMap<>();
            map.put(CONTENT, res.getString(res.getColumnIndex(CONTENT)));
            if (tablename.equals("myDiary")){
                map.put(Creation_TIME, res.getString(res.getColumnIndex(Creation_TIME)));
            }
            else {
                // Received time is stored under the creationTime key so callers read one key for
                // both tables.
                map.put(Creation_TIME, res.getString(res.getColumnIndex(Received_TIME)));
            }
            getdatalist.add(map);
            res.moveToNext();
        }
        res.close();
        return getdatalist;
    }

    public boolean CheckDataExistsInMyDiary(String username, String creationTime) {

        SQLiteDatabase myDataBase = this. getReadableDatabase();
        boolean exist = false;
        String whereClause = OWNER_NAME+" =? "+" AND "+Creation_TIME +" =? ";
        String Query = "SELECT * FROM myDiary WHERE " + whereClause ;
        Cursor cursor = myDataBase.rawQuery(Query, new String[]{username,creationTime});
        // One or more matching rows make the result true.
        if(cursor.getCount() <= 0){
            cursor.close();
        }
        else {
            cursor.close();
            exist=true;
        }
        return exist;
    }

    public boolean CheckDataExistsInOtherDiary(String username, String receivedTime) {

        SQLiteDatabase myDataBase = this. getReadableDatabase();
        boolean exist = false;
        String whereClause = VIEWER_NAME+" =? "+" AND "+ Received_TIME +" =? ";
        String Query = "SELECT * FROM otherDiary WHERE " + whereClause ;
        Cursor cursor = myDataBase.rawQuery(Query, new String[]{username,receivedTime});
        if(cursor.getCount() <= 0){
            cursor.close();
        }
        else {
            cursor.close();
            exist=true;
        }
        return exist;
    }


    /**
     * Deletes every otherDiary row whose content matches exactly, across all viewers.
     */
    public void deleteFromOtherDiary(String content)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        String where=CONTENT+"=?";
        String[] whereArgs = {content};
        db.delete(OTHER_DIARY_TABLE_NAME,where,whereArgs);
    }
}

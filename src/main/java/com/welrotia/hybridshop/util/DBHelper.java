/*
 * SQLite store for received push messages in the table hspush. insertMessage adds a row marked
 * visible 'n' with a local timestamp. hasRecentMessage checks the five newest rows for a
 * duplicate. getMessagesInRange reads rows by id and marks each one 'y'. getUnreadCount counts
 * rows still marked 'n'. The readers use column indexes 0–7, so they depend on the column order
 * declared in onCreate.
 */
package com.welrotia.hybridshop.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DBHelper extends SQLiteOpenHelper
{
    private Context context;
    private SQLiteDatabase database;

    public DBHelper(Context context) {
        // Raising the version number triggers onUpgrade, which discards every stored message.
        super(context, "hsdb.db", null, 1);
        this.context = context;
        // Opens (and creates) the database. The update, range-read and insert methods ask the
        // helper for its handle each time, since an insert closes it.
        this.database = getWritableDatabase();
    }

    /**
     * Produces local time as text such as yyyy-MM-dd HH:mm:ss. Because the fields run from largest
     * to smallest, these strings sort in time order.
     */
    private String currentTimestamp(){
        SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date currentTime = new Date();
        String dateString = formatter.format(currentTime);

        Log.logInfo("####","formatString ::"+dateString);
        return dateString;
    }

    /**
     * A null where clause updates every row. The return value is the number of rows changed.
     */
    public int markAllVisible() {
        ContentValues values = new ContentValues();
        values.put("visible","y");

        return getWritableDatabase().update("hspush", values, null, null);
    }

    /**
     * Matches on the id column, so it returns 1 when a row with that id exists and 0 otherwise.
     */
    public int markVisible(PushMessageData msg) {
        ContentValues values = new ContentValues();
        values.put("visible","y");

        return getWritableDatabase().update("hspush", values, "id = ?", new String[] { String.valueOf(msg.getMessageId()) });
    }

    /**
     * BETWEEN includes both ends, so start 3 and end 7 covers ids 3 through 7. start greater than
     * end returns an empty list. Rows are walked from the cursor's last row to its first, so the
     * list comes out in reverse of the query's row order.
     */
    public ArrayList<PushMessageData> getMessagesInRange(int start, int end) {

        ArrayList<PushMessageData> messages = new ArrayList<PushMessageData>();
        String selectQuery = "SELECT * FROM " + "hspush WHERE id BETWEEN " + String.valueOf(start) + " AND " + String.valueOf(end);

        Cursor cursor = getWritableDatabase().rawQuery(selectQuery, null);

        if (cursor.moveToLast()) {
            do {

                PushMessageData msg = new PushMessageData();
                Log.logInfo("####","id ::"+cursor.getInt(0));
                msg.setMessageId(cursor.getInt(0));
                msg.setCmd(cursor.getString(1));
                msg.setTitle(cursor.getString(2));
                msg.setMessage(cursor.getString(3));
                msg.setUrl(cursor.getString(4));
                msg.setImageUrl(cursor.getString(5));
                Log.logInfo("####","date ::"+cursor.getString(6));
                msg.setDate(cursor.getString(6));
                // Column 7 is the visible flag, which goes into status as it was read, before
                // markVisible sets it to 'y'.
                msg.setStatus(cursor.getString(7));

                // Adding message to list
                messages.add(msg);

                // Each row gets its own UPDATE while the cursor is still open.
                markVisible(msg);

            } while (cursor.moveToPrevious());
        }
        cursor.close();

        // return message list
        return messages;
    }

    /**
     * Nulls become empty strings, so no stored text column is null. The rowid returned by insert
     * is not checked.
     */
    public void insertMessage(String cmd, String url, String msg, String title, String imgurl)
    {
        ContentValues values = new ContentValues();

        if(title==null)title="";
        if(msg==null)msg="";
        if(url==null)url="";
        if(imgurl==null)imgurl="";
        if(cmd==null) cmd="";

        values.put("cmd",cmd);
        values.put("title",title);
        values.put("message",msg);
        values.put("url",url);
        values.put("imgurl",imgurl);
        values.put("date",currentTimestamp());
        values.put("visible","n");

        getWritableDatabase().insert("hspush", null, values);

        // This closes the helper's open database. The next getWritableDatabase or
        // getReadableDatabase call reopens it.
        close();
    }


    /**
     * In SQLite, nolock here is just a table alias. The match must be exact on message, url and
     * imgurl within the five highest ids. Example: with ids 1–6, a duplicate stored only at id 1
     * falls outside ids 2–6 and yields false.
     */
    public boolean hasRecentMessage(String msg, String url, String imgurl) {

        // values are bound as arguments; null is compared as the text "null"
        String query = String.format("SELECT %s from (SELECT * from %s nolock order by %s desc limit 5) as t where %s=? and %s =? and %s =?;",
                "id",
                "hspush",
                "id",
                "message",
                "url",
                "imgurl");

        SQLiteDatabase db = this.getReadableDatabase();

        int rowCount = 0;
        if(db!=null) {
            Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(msg), String.valueOf(url), String.valueOf(imgurl) });
            rowCount = cursor.getCount();
            cursor.close();
        }

        return rowCount>0;
    }

    /**
     * Counts by fetching every row and reading the cursor's size.
     */
    public int getMessageCount() {
        String countQuery = "SELECT * FROM " + "hspush";
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery(countQuery, null);

        int count = cursor.getCount();
        cursor.close();

        return count;
    }

    /**
     * A row counts as unread only when column 7 equals "n". Any exception, such as a null in that
     * column, is swallowed and returns the count reached so far.
     */
    public int getUnreadCount() {

        SQLiteDatabase db = this.getReadableDatabase();
        int count = 0;

        if(db!=null) {
            try {

                Cursor cursor = db.rawQuery("SELECT * FROM " + "hspush", null);

                if (cursor.moveToLast()) {
                    do {
                        if (cursor.getString(7).equals("n")) count++;
                    } while (cursor.moveToPrevious());
                }
                cursor.close();
            }catch(Exception e){

            }

        }

        return count;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column order here fixes the indexes 0–7 that getMessagesInRange and getUnreadCount
        // read.
        String createSQL = "CREATE TABLE " + "hspush" + "(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," + "cmd TEXT,"+ "title TEXT," + "message TEXT," + "url TEXT,"  + "imgurl TEXT," +  "date TEXT," + "visible TEXT" + ")";

        // create table!
        db.execSQL(createSQL);
    }

    /**
     * The table is dropped and recreated empty, so all messages are lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + "hspush");

        onCreate(db);
    }
}

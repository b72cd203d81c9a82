/*
 * Keeps a file search index and a search history in an SQLite database. addSearchIndex replaces
 * the whole index in one pass, updateSearchIndex and deleteSearchData change single entries keyed
 * by path, and getSearchIndex and isExist read the index back. History rows are added, deleted and
 * listed through their own methods. Size, hash and date values sit in TEXT columns and are parsed
 * back to numbers on read, so the readers depend on the writers storing plain decimal strings.
 */
package com.zensarix.manager.util.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zensarix.manager.abstraction.SearchData;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {

    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // The name argument is not used; the database file is always named "neuron".
        super(context, "neuron", factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Creates both tables on first open. getSearchIndex and getHistoryData read columns by
        // position, so the column order here must stay in step with them.
        StringBuffer sb = new StringBuffer();

        sb.append(" CREATE TABLE SEARCH_INDEX ( ")
                .append(" _ID INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append(" NAME TEXT, ")
                .append(" PATH TEXT, ")
                .append(" MIMETYPE TEXT, ")
                .append(" EXTENSION TEXT, ")
                .append(" SIZE TEXT, ")
                .append(" HASH TEXT ) ");

        db.execSQL(sb.toString());

        sb = new StringBuffer();
        sb.append(" CREATE TABLE SEARCH_HISTORY ( ")
                .append(" _ID INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append(" NAME TEXT, ")
                .append(" DATE TEXT ) ");

        db.execSQL(sb.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    /**
     * Replaces the index in two steps. clearSearchIndex first deletes all rows, outside the
     * transaction. Every entry is then inserted inside one transaction, so the inserts commit
     * together. An empty list leaves the table empty.
     */
    public void addSearchIndex(ArrayList<SearchData> data) {

        clearSearchIndex();

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        for (int i=0; i<data.size(); i++) {

            ContentValues values = new ContentValues();

            values.put("NAME", data.get(i).getName());
            values.put("PATH", data.get(i).getPath());
            values.put("MIMETYPE", data.get(i).getMimeType());
            values.put("EXTENSION", data.get(i).getExtension());
            values.put("SIZE", data.get(i).getSize());
            values.put("HASH", data.get(i).getHash());

            // SQLiteDatabase.insert reports most failures by returning -1 rather than throwing;
            // either way, a failed row is skipped while the others still commit.
            try {
                db.insert("SEARCH_INDEX", null, values);

            } catch (SQLException e) {

            }
        }

        // Marking success before endTransaction is what commits the batch; without it,
        // endTransaction rolls back every insert.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Finds the row by renamePath, the path it had before, and rewrites all its fields, including
     * the new path. With no match, nothing changes. size and hash go into TEXT columns and are
     * parsed back by getSearchIndex.
     */
    public void updateSearchIndex(
            String name, String path, String mimeType, String extension, long size, int hash, String renamePath) {

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("NAME", name);
        values.put("PATH", path);
        values.put("MIMETYPE", mimeType);
        values.put("EXTENSION", extension);
        values.put("SIZE", size);
        values.put("HASH", hash);

        try {

            db.beginTransaction();
            db.update("SEARCH_INDEX", values, "PATH=?", new String[]{renamePath});
            db.setTransactionSuccessful();

        } catch (SQLException e) {

        } finally {

            // endTransaction runs even after a caught error, and if setTransactionSuccessful was
            // never reached, the update is rolled back.
            db.endTransaction();
        }
    }

    /**
     * Removes every index row whose PATH equals path. The value is bound as a parameter, so quotes
     * in a path need no escaping.
     */
    public void deleteSearchData(String path) {
        SQLiteDatabase db = getWritableDatabase();
        String query = "DELETE FROM SEARCH_INDEX WHERE PATH=?";

        try {
            db.beginTransaction();
            db.execSQL(query, new Object[]{path});
            db.setTransactionSuccessful();
        } catch (SQLException e) {

        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes all index rows without resetting the AUTOINCREMENT counter, so new rows get ids
     * above the old ones.
     */
    public void clearSearchIndex() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM SEARCH_INDEX");
    }

    /**
     * date must be a decimal number string, because getHistoryData parses it with Long.parseLong.
     */
    public void addHistoryData(String name, String date) {
        SQLiteDatabase db = getWritableDatabase();
        StringBuffer sb = new StringBuffer();

        sb.append("INSERT INTO SEARCH_HISTORY (")
                .append(" NAME, DATE )")
                .append(" VALUES ")
                .append("(?, ?)");

        db.execSQL(sb.toString(), new Object[]{name, date});
    }

    /**
     * index is the row's _ID as returned by HistoryData.getID, not a position in the list.
     */
    public void deleteHistoryData(int index) {
        SQLiteDatabase db = getWritableDatabase();
        String query = "DELETE FROM SEARCH_HISTORY WHERE _ID=" + index;
        db.execSQL(query);
    }

    public void clearHistoryData() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM SEARCH_HISTORY");
    }

    public ArrayList<HistoryData> getHistoryData() {
        ArrayList<HistoryData> data = new ArrayList<>();
        StringBuffer sb = new StringBuffer();

        sb.append(" SELECT * FROM SEARCH_HISTORY");

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sb.toString(), null);

        try {
        while (cursor.moveToNext()) {
            HistoryData temp = new HistoryData();
            temp.setID(cursor.getInt(0));
            temp.setName(cursor.getString(1));
            // A null or non-numeric DATE throws NumberFormatException; the finally block still
            // closes the cursor, and the exception reaches the caller.
            temp.setDate(Long.parseLong(cursor.getString(2)));

            data.add(temp);
        }
        } finally {
            cursor.close();
        }

        return data;
    }

    /**
     * Holder for one SEARCH_HISTORY row. As a non-static inner class, it needs a DBHelper instance
     * to be created.
     */
    public class HistoryData {

        int ID;
        String name;
        long date;

        public int getID() {
            return ID;
        }

        public void setID(int ID) {
            this.ID = ID;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public long getDate() {
            return date;
        }

        public void setDate(long date) {
            this.date = date;
        }

    }

    public ArrayList<SearchData> getSearchIndex() {

        ArrayList<SearchData> data = new ArrayList<>();
        StringBuffer sb = new StringBuffer();

        sb.append(" SELECT * FROM SEARCH_INDEX");

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sb.toString(), null);

        try {
        while (cursor.moveToNext()) {

            SearchData temp = new SearchData();
            temp.setID(cursor.getInt(0));
            temp.setName(cursor.getString(1));
            temp.setPath(cursor.getString(2));
            temp.setMimeType(cursor.getString(3));
            temp.setExtension(cursor.getString(4));
            // SIZE and HASH come back as text and are parsed here. A value that is not a plain
            // decimal number, or a null, throws and aborts the whole read after the cursor closes.
            temp.setSize(Long.parseLong(cursor.getString(5)));
            temp.setHash(Integer.parseInt(cursor.getString(6)));

            data.add(temp);
        }
        } finally {
            cursor.close();
        }

        return data;
    }

    /**
     * Returns true when at least one index row has exactly this path. A null path is turned into
     * the string "null" by String.valueOf.
     */
    public boolean isExist(String oldPath) {
        StringBuffer sb = new StringBuffer();

        sb.append(" SELECT * FROM SEARCH_INDEX WHERE PATH=?");

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sb.toString(), new String[]{String.valueOf(oldPath)});

        // moveToNext succeeds only if the query returned a row, so no count is needed.
        boolean exists = cursor.moveToNext();
        cursor.close();
        if (exists) {
            return true;
        } else {
            return false;
        }
    }

}

/*
 * Stores bookmarks in one SQLite table and maps its rows to BookmarkData objects. addBookmark and
 * updateBookmark write all nine data columns from plain values. getBookmark reads every row back
 * by column position and turns the stored icon string into a Drawable. clearData and clearSequence
 * together empty the table and restart its id counter. Each method fetches the helper's database
 * itself, and only clearSequence closes it.
 */
package com.zensarix.manager.util.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.zensarix.manager.util.Util;

import java.util.ArrayList;

public class BookmarkDB extends SQLiteOpenHelper {

    /**
     * Kept for getBookmark, which needs a Context to build icon Drawables.
     */
    private Context mContext;

    public BookmarkDB(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // The name argument is not used; the database file is always named "bookmark".
        super(context, "bookmark", factory, version);
        mContext = context;
    }

    /**
     * Non-static inner class, so each instance is tied to a BookmarkDB; getBookmark creates them.
     * It holds both the decoded icon and the encoded string it came from.
     */
    public class BookmarkData {

        private int id;
        private String name;
        private String path;
        private String label;
        private int folderStyle;
        private int labelStyle;
        private int labelBg;
        private int labelStroke;
        private int labelText;
        private Drawable icon;
        /**
         * Selection flag kept only in memory; it has no column and starts false for every loaded
         * row.
         */
        private Boolean selected = false;
        private String endcodedIcon;

        public int getId() { return id; }
        public void setId(int id) { this.id = id; }
        public String getName() { return name; }
        public void setName(String name) { this.name=name; }
        public String getPath() { return path; }
        public void setPath(String path) { this.path=path; }
        public String getLabel() { return label; }
        public void setLabel(String label) { this.label=label; }
        public int getFolderStyle() { return folderStyle; }
        public void setFolderStyle(int folderStyle) { this.folderStyle = folderStyle; }
        public int getLabelStyle() { return labelStyle; }
        public void setLabelStyle(int labelStyle) { this.labelStyle = labelStyle; }
        public int getLabelBg() { return labelBg; }
        public void setLabelBg(int labelBg) { this.labelBg = labelBg; }
        public int getLabelStroke() { return labelStroke; }
        public void setLabelStroke(int labelStroke) { this.labelStroke = labelStroke; }
        public int getLabelText() { return labelText; }
        public void setLabelText(int labelText) { this.labelText = labelText; }
        public Drawable getIcon() { return icon; }
        public void setIcon(Drawable icon) { this.icon = icon; }
        public Boolean isSelected() { return selected; }
        public void setSelected(Boolean bool) { this.selected = bool; }
        public String getEndcodedIcon() { return endcodedIcon; }
        public void setEndcodedIcon(String code) { this.endcodedIcon = code; }

    }
    /**
     * Runs once when the database file is first created. The column order here fixes the indexes 0
     * to 9 that getBookmark reads by position, so adding or moving a column means changing those
     * reads too.
     */
    public void onCreate(SQLiteDatabase db) {

        StringBuffer sb = new StringBuffer();

        sb.append(" CREATE TABLE BOOKMARK ( ")
                .append(" _ID INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append(" NAME TEXT, ")
                .append(" PATH TEXT, ")
                .append(" LABEL TEXT, ")
                .append(" FOLDER INTEGER, ")
                .append(" LABEL_STYLE INTEGER, ")
                .append(" LABEL_BG INTEGER, ")
                .append(" LABEL_STROKE INTEGER, ")
                .append(" LABEL_TEXT INTEGER, ")
                .append(" ICON STRING )");

        db.execSQL(sb.toString());

    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Inserts a new row without an _ID, so AUTOINCREMENT assigns the next id. icon is the encoded
     * string that getBookmark later passes to Util.decodeBase64.
     */
    public void addBookmark(
            String name, String path, String label, int folderStyle, int labelStyle, int labelBg, int labelStroke, int labelText, String icon) {

        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("NAME", name);
        values.put("PATH", path);
        values.put("LABEL", label);
        values.put("FOLDER", folderStyle);
        values.put("LABEL_STYLE", labelStyle);
        values.put("LABEL_BG", labelBg);
        values.put("LABEL_STROKE", labelStroke);
        values.put("LABEL_TEXT", labelText);
        values.put("ICON", icon);

        db.insert("BOOKMARK", null, values);
    }

    public void updateBookmark(
            int id, String name, String path, String label, int folderStyle, int labelStyle, int labelBg, int labelStroke, int labelText, String icon ) {

        SQLiteDatabase db = getWritableDatabase();
        ContentValues value = new ContentValues();

        value.put("NAME", name);
        value.put("PATH", path);
        value.put("LABEL", label);
        value.put("FOLDER", folderStyle);
        value.put("LABEL_STYLE", labelStyle);
        value.put("LABEL_BG", labelBg);
        value.put("LABEL_STROKE", labelStroke);
        value.put("LABEL_TEXT", labelText);
        value.put("ICON", icon);

        // Overwrites every column of the row whose _ID equals id. The quoted value is converted by
        // the INTEGER key's affinity, so '5' matches id 5. If no row matches, nothing changes.
        db.update("BOOKMARK", value, "_ID='" + id + "'", null);
    }

    public ArrayList<BookmarkData> getBookmark() {

        ArrayList<BookmarkData> data = new ArrayList<>();
        StringBuffer sb = new StringBuffer();

        sb.append(" SELECT * FROM BOOKMARK");

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sb.toString(), null);

        // The query has no ORDER BY, so the list follows whatever row order SQLite returns.
        while (cursor.moveToNext()) {
            BookmarkData tempData = new BookmarkData();

            tempData.setId(cursor.getInt(0));
            tempData.setName(cursor.getString(1));
            tempData.setPath(cursor.getString(2));
            tempData.setLabel(cursor.getString(3));
            tempData.setFolderStyle(cursor.getInt(4));
            tempData.setLabelStyle(cursor.getInt(5));
            tempData.setLabelBg(cursor.getInt(6));
            tempData.setLabelStroke(cursor.getInt(7));
            tempData.setLabelText(cursor.getInt(8));
            // Column 9 is decoded once for the Drawable and also kept raw, so the same string can
            // be passed back to updateBookmark unchanged.
            Bitmap bm = Util.decodeBase64(cursor.getString(9));
            tempData.setIcon(Util.getDrawableFromBitmap(mContext, bm));
            tempData.setEndcodedIcon(cursor.getString(9));

            data.add(tempData);
        }
        cursor.close();

        return data;
    }

    /**
     * Resets the AUTOINCREMENT counter kept in sqlite_sequence. SQLite picks the next id above
     * both this counter and the largest existing id, so ids restart at 1 only if clearData has
     * emptied the table first.
     */
    public void clearSequence() {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("seq", 0);

        db.update("sqlite_sequence", values, "name='BOOKMARK'", null);
        // After this close, the next method call reopens the database through getWritableDatabase
        // or getReadableDatabase.
        db.close();
    }

    /**
     * Deletes every row but leaves the id counter as it is; call clearSequence afterwards to
     * restart numbering.
     */
    public void clearData() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM BOOKMARK");
    }
}

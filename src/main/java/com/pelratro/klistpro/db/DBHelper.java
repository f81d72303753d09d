/*
 * Creates the tblnews table in the database file at FileUtils.getDbPath, both when the file is
 * first created and on any version upgrade.
 */
package com.pelratro.klistpro.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelratro.klistpro.utils.FileUtils;

public class DBHelper extends SQLiteOpenHelper {

    Context mContext;

    public final static int VERSION = 2;
    public final static String NAME = "klistpro.db";

    public static final String DEFAULT_DB_PATH = "/data/data/com.pelratro.klistpro/files/";


    public DBHelper(Context context) {
        // Passing a full path as the name makes SQLiteOpenHelper open that file instead of one in
        // the default databases folder.
        super(context, FileUtils.getDbPath(context), null, VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        initTables(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Reuses initTables; IF NOT EXISTS leaves an existing tblnews and its rows in place, so an
        // upgrade from 1 to 2 only adds the table if it is missing.
        initTables(sqLiteDatabase);
    }

    private void initTables(SQLiteDatabase sqLiteDatabase) {
        // Create news table
        String sql = "CREATE TABLE IF NOT EXISTS tblnews (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "title TEXT, " +
                "content TEXT, " +
                "created_at DATETIME, " +
                "extra TEXT, " +
                "is_read BOOLEAN DEFAULT (0)" +
                ");";

        sqLiteDatabase.execSQL(sql);
    }
}

/*
 * Builds and runs a SELECT over the songs table, returning six fixed columns. The WHERE, ORDER BY
 * and LIMIT strings are optional and come from a Bundle, from a single filter string, or not at
 * all. getCursor opens the database through DBManager and assembles the SQL with
 * SQLiteQueryBuilder. It then logs the query under the tag "SQL" and returns the raw-query cursor.
 * Any clause left null is omitted from the query.
 */
package com.pelratro.klistpro.db.loaders;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.util.Log;

import com.pelratro.klistpro.db.DBManager;

public class SongLoader extends BaseCursorLoader {

    public SongLoader(Context context, Bundle bundle) {
        super(context);
        // The keys must match what callers put, including the lowercase "orderby"; a missing key
        // yields null, which drops that clause.
        this.filter = bundle.getString("whereStatement");
        this.limit = bundle.getString("limit");
        this.orderBy = bundle.getString("orderby");
    }

    public SongLoader(Context context, String filter) {
        super(context);
        this.filter = filter;
    }

    public SongLoader(Context context) {
        super(context);
    }

    private String filter = null;
    private String limit = null;
    private String orderBy = null;

    @Override
    public Cursor getCursor() {
        dbHandler = DBManager.getInstance().open();
        String[] fields = {"_id", "name", "author", "singer", "song_code", "is_downloaded"};
        // Example with DownloadedFragment's bundle: SELECT _id, name, author, singer, song_code,
        // is_downloaded FROM songs WHERE is_downloaded = 1 ORDER BY name_clear COLLATE NOCASE ASC.
        // No selection args are passed, so the filter must be complete SQL with no ? placeholders.
        String query = SQLiteQueryBuilder.buildQueryString(false, "songs", fields, getFilter(), null, null, getOrderBy(), getLimit());
        Log.i("SQL", query);
        return dbHandler.rawQuery(query, null);
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getLimit() {
        return limit;
    }

    public void setLimit(String limit) {
        this.limit = limit;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}

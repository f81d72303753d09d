/*
 * Pulls song records newer than the last applied version from an update endpoint and inserts the
 * ones missing from the local songs table. start tells the optional listener that checking began
 * and reads the stored version, defaulting to 1. It then queues a Volley GET for a JSON array,
 * reports STATUS_DOWNLOADING and starts the request queue. The response handler passes each object
 * through addSong, saves the highest version returned as the next starting point, and reports the
 * count. Each listener callback is null-checked, so running without a listener is allowed.
 */
package com.pelratro.klistpro.services;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.crashlytics.android.Crashlytics;
import com.pelratro.klistpro.AppMain;
import com.pelratro.klistpro.db.DBManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateService {
    /**
     * SharedPreferences key that holds the highest song version already applied; it is also the
     * path suffix of the next request.
     */
    public static final String LAST_UPDATE_FLAG = "LAST_UPDATE_FLAG";
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_UPDATING = 2;
    private UpdateListener listener;

    public void start() {
        if (listener != null)
            listener.onStartChecking();

        // Defaults to 1 when no update has ever been saved.
        long lastUpdate = AppMain.getInstance().readSharedLong(LAST_UPDATE_FLAG, 1);
        String endPoint = "http://updates.example/update/" + lastUpdate;

        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET,
                endPoint,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Starting from the stored value means an empty or all-existing response
                        // saves the same version back. For example, stored 40 with returned
                        // versions 41 and 0 saves 41.
                        long lastVersion = lastUpdate;
                        int counter = 0;
                        if (response != null && response.length() > 0) {
                            // Update database.
                            SQLiteDatabase db = DBManager.getInstance().open();
                            for (int i = 0; i < response.length(); i++) {
                                try {
                                    final JSONObject obj = response.getJSONObject(i);
                                    // addSong returns 0 for songs already present or unreadable,
                                    // so Math.max leaves lastVersion unchanged for those.
                                    int version = addSong(db, obj);
                                    lastVersion = Math.max(version, lastVersion);
                                    // Counts every object read, including songs that already
                                    // existed, so it can exceed the number of rows actually
                                    // inserted.
                                    counter += 1;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            DBManager.getInstance().close();
                        }

                        // Written even when the response is empty, in which case the value is
                        // unchanged.
                        AppMain.getInstance().saveSharedSetting(LAST_UPDATE_FLAG, lastVersion);
                        if (listener != null) {
                            listener.onCompleted(counter);
                        }
                    }
                }
                , new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener != null) {
                    listener.onError(error.getMessage());
                }
            }
        });

        // The listener hears STATUS_DOWNLOADING right after queuing, before any response arrives.
        AppMain.getInstance().getRequestQueue().add(request);
        if (listener != null) {
            listener.onStatus(STATUS_DOWNLOADING);
        }
        AppMain.getInstance().getRequestQueue().start();
    }

    /**
     * Returns 0 without touching the row when song_code already exists. Otherwise it inserts nine
     * columns, binding song_code and Genre as ints, and returns the optional version (0 when
     * absent). A missing field or non-numeric code throws before execSQL, so nothing is inserted,
     * and the exception is logged and 0 returned.
     */
    protected int addSong(SQLiteDatabase db, JSONObject song) {
        int version = 0;
        try {
            String songCode = song.getString("song_code");
            // Check if song exists.
            Cursor cursor = db.rawQuery("SELECT song_code FROM songs WHERE song_code = ?", new String[]{songCode});
            if (cursor.getCount() > 0) {
                cursor.close();
            } else {
                cursor.close();
                String sql = "INSERT OR IGNORE INTO songs (name_clear, name, singer, singer_clear, author, author_clear, lyric_clear, song_code, Genre) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
                db.execSQL(sql, new Object[]{
                        song.getString("name_clear"),
                        song.getString("name"),
                        song.getString("singer"),
                        song.getString("singer_clear"),
                        song.getString("author"),
                        song.getString("author_clear"),
                        song.getString("lyric_clear"),
                        song.getInt("song_code"),
                        song.getInt("Genre")
                });

                // The version is read only after a successful insert, so existing songs never
                // raise the saved version.
                version = song.optInt("version");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        return version;
    }

    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks arrive as onStartChecking, then onStatus(STATUS_DOWNLOADING), then either
     * onCompleted or onError.
     */
    public static interface UpdateListener {
        void onStatus(int status);
        void onCompleted(int count);
        void onError(String msg);
        void onStartChecking();
    }
}

/*
 * Starts the app's shared services when the process starts and gives global access to them through
 * the static instance set in onCreate. The static helpers that call AppMain.getInstance() rely on
 * onCreate having run first. The database is reinitialized and Parse is configured from string
 * resources there. The Volley queue is made lazily on first use, and the shared settings are read
 * and written through the default SharedPreferences. The running MainActivity registers itself
 * here and clears the reference when it is destroyed.
 */
package com.pelratro.klistpro;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.parse.Parse;
import com.pelratro.klistpro.db.DBManager;
import com.pelratro.klistpro.utils.recorder.AudioRecorder;

import de.greenrobot.event.EventBus;

/**
 * The application: holds the event bus, the request queue, the shared settings and the running
 * MainActivity.
 */
public class AppMain extends Application {
    private static AppMain instance;
    private RequestQueue mRequestQueue;
    private MainActivity mMainActivity;

    public static AppMain getInstance() {
        return instance;
    }

    public static EventBus getEventBus() {
        return EventBus.getDefault();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getInstance() returns this application before anything else in onCreate
        // runs.
        instance = this;
        DBManager.reInitialize(this);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
    }

    /**
     * Synchronized so that two threads asking at once cannot each create a queue.
     */
    public synchronized RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(this);
        }
        return mRequestQueue;
    }

    private SharedPreferences getSettings() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    public String readSharedSetting(String key, String defaultValue) {
        return getSettings().getString(key, defaultValue);
    }

    public long readSharedLong(String key, long defaultValue) {
        return getSettings().getLong(key, defaultValue);
    }

    public void saveSharedSetting(String key, String value) {
        // commit() writes synchronously, so a read right after the save sees the new value, and
        // the calling thread waits until the write finishes.
        getSettings().edit().putString(key, value).commit();
    }

    public void saveSharedSetting(String key, long value) {
        getSettings().edit().putLong(key, value).commit();
    }

    public void deleteSharedSetting(String key) {
        getSettings().edit().remove(key).commit();
    }

    public MainActivity getMainActivity() {
        return mMainActivity;
    }

    public void setMainActivity(MainActivity activity) {
        mMainActivity = activity;
    }

    public AudioRecorder getAudioRecorder(String path) {
        return new AudioRecorder(path);
    }

    /**
     * Ads show until HeartUtil.markUserBoughtHeart has stored a purchase's order id under this
     * key.
     */
    public boolean isShouldShowAds() {
        return readSharedSetting(HeartUtil.BOUGHT_ORDER_ID, null) == null;
    }
}

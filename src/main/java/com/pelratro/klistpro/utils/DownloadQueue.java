/*
 * Persists pending song downloads in the default SharedPreferences, so they survive between
 * enqueue and the completion broadcast. Each entry is one Gson-serialized QueueItem, keyed by its
 * DownloadManager id with a fixed prefix. A single instance comes from getInstance.
 * FileUtils.downloadSong adds entries, and SongDownloadService looks them up and removes them.
 */
package com.pelratro.klistpro.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

public class DownloadQueue {
    static DownloadQueue instance;
    private SharedPreferences mSharedPreferences;
    private Context mContext;
    private static final String PREF_KEY_PREFIX = "KLISTPRO_DOWNLOAD_QUEUE_";

    /**
     * Lazy and unsynchronized: the context from the first call is kept, and contexts passed later
     * are ignored.
     */
    public static DownloadQueue getInstance(Context context) {
        if (instance == null)
            instance = new DownloadQueue(context);
        return instance;
    }

    public DownloadQueue(Context context) {
        mContext = context;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    public void addItem(QueueItem item) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        Gson gson = new Gson();
        String data = gson.toJson(item, QueueItem.class);
        // Adding another item with the same download id overwrites the earlier entry.
        editor.putString(key(item.mDownloadId), data);
        // commit writes synchronously, so the entry is on disk before this method returns.
        editor.commit();
    }

    public void removeItem(QueueItem item) {
        removeItem(item.mDownloadId);
    }

    /**
     * Removing an id that is not stored does nothing.
     */
    public void removeItem(long downloadId) {
        if (mSharedPreferences.contains(key(downloadId))) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.remove(key(downloadId));
            editor.commit();
        }
    }

    /**
     * Returns null when no entry exists for the id.
     */
    public QueueItem getItem(long downloadId) {
        QueueItem item = null;
        if (hasItem(downloadId)) {
            String data = mSharedPreferences.getString(key(downloadId), null);
            Gson gson = new Gson();
            item = gson.fromJson(data, QueueItem.class);
        }

        return item;
    }

    public boolean hasItem(long downloadId) {
        return mSharedPreferences.contains(key(downloadId));
    }

    /**
     * For example, id 42 becomes KLISTPRO_DOWNLOAD_QUEUE_42.
     */
    private String key(long downloadId) {
        return PREF_KEY_PREFIX + downloadId;
    }

    public static final class QueueItem {
        public long mDownloadId;
        public String mSongName;
        public String mSongId;

        public QueueItem(long downloadId, String songId, String songName) {
            mDownloadId = downloadId;
            mSongName = songName;
            mSongId = songId;
        }
    }
}

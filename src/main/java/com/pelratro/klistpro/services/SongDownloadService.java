/*
 * Handles system download-complete broadcasts for song archives this app queued. onReceive checks
 * the download id against the persisted DownloadQueue and asks DownloadManager for its status. A
 * successful download goes to addDownloaded, which shows a toast, then unzips the archive and
 * marks the song as downloaded on a Bolts background task. Once that task succeeds, it posts a
 * DownloadCompleteEvent on the app event bus. Any other status shows a failure toast. In both
 * cases the queue entry is then removed.
 */
package com.pelratro.klistpro.services;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.crashlytics.android.Crashlytics;
import com.pelratro.klistpro.AppMain;
import com.pelratro.klistpro.HeartUtil;
import com.pelratro.klistpro.R;
import com.pelratro.klistpro.db.DBManager;
import com.pelratro.klistpro.events.DownloadCompleteEvent;
import com.pelratro.klistpro.utils.DownloadQueue;
import com.pelratro.klistpro.utils.FileUtils;

import java.io.File;
import java.util.concurrent.Callable;

public class SongDownloadService extends BroadcastReceiver {
    private static final String TAG = "SongDownloadService";

    public SongDownloadService() {
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, intent.toString());
        Log.d(TAG, intent.getExtras().toString());

        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            final DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // When the extra is missing the id is 0, so the broadcast is handled only if an item
            // happens to be stored under id 0.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

            // Only ids stored by FileUtils.downloadSong are in the queue, so completions of
            // downloads started by other code or apps are ignored here.
            if (DownloadQueue.getInstance(context).hasItem(downloadId)) {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor cursor = downloadManager.query(query);
                // If DownloadManager no longer has a row for the id, nothing is shown, but the
                // queue entry is still removed below.
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int status = cursor.getInt(columnIndex);
                    DownloadQueue.QueueItem queueItem = DownloadQueue.getInstance(context).getItem(downloadId);
                    // Every status other than successful, including paused or pending ones, takes
                    // the failure branch.
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        addDownloaded(context, queueItem.mSongId, queueItem.mSongName);
                    } else {
                        // Log the reason why the download fails.
                        Log.d(TAG,"Reason:" + cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON)));
                        String msg = context.getString(R.string.failed_to_download, queueItem.mSongName);
                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                        HeartUtil.getInstance().increase(1);
                    }
                }
                cursor.close();
                // Removing the entry after handling means a repeated broadcast for the same id
                // finds no item and does nothing.
                DownloadQueue.getInstance(context).removeItem(downloadId);
            }
        }
    }

    /**
     * Expects the archive at getStorageFilePath(songId), which is the destination
     * FileUtils.downloadSong gave DownloadManager. The success toast appears before extraction has
     * even started. It may be called from other code as well as from onReceive.
     */
    public static void addDownloaded(final Context context, final String songId, final String songName) {
        final String filePath = FileUtils.getStorageFilePath(songId);

        try {
            String msg = context.getString(R.string.downloaded_song_2, songName);
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();

            // unzipFile extracts the archive into its own folder and deletes it. Only then is the
            // songs row whose song_code matches songId set to is_downloaded = 1. If unzipping
            // throws, the update is skipped and the task ends faulted.
            final Task<Void> task = Task.callInBackground(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    FileUtils.unzipFile(filePath, new File(filePath).getParent());

                    DBManager.initialize(context);
                    SQLiteDatabase db = DBManager.getInstance().open();
                    String sql = "UPDATE songs SET is_downloaded = 1 WHERE song_code=?";
                    db.execSQL(sql, new Object[]{songId});
                    DBManager.getInstance().close();
                    return null;
                }
            });

            // onSuccess runs only if the background task finished without an exception, so a
            // failed unzip or update posts no DownloadCompleteEvent.
            task.onSuccess(new Continuation<Void, Void>() {
                @Override
                public Void then(Task<Void> task) throws Exception {
                    try {
                        AppMain.getEventBus().post(new DownloadCompleteEvent());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            });

        } catch (Exception e) {
            // This catch covers only the synchronous part (string lookup, toast, scheduling);
            // exceptions inside the background task never reach it.
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }
}

/*
 * Downloads the gzipped database on an AsyncTask and unpacks it to the app's database path,
 * reporting through a DownloadEventListener. download starts a DownloadTask with a CDN-relative
 * path and a mirror address. The task tries the CDN first and switches to the mirror when the
 * reported length is under 5000 bytes. It streams the data to a .gz file beside the target, then
 * on the main thread decompresses it and calls onEnd or onError. The isRunning flag blocks a
 * second concurrent task, and UpdateTask applies server-sent SQL newer than a saved timestamp.
 */
package com.pelratro.klistpro.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pelratro.klistpro.R;
import com.pelratro.klistpro.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

public class DBDownloadHelper {

    /**
     * Relative path, turned into the full first address by FileUtils.getCdnUrl in doInBackground.
     */
    private final static String DOWNLOAD_URL = "/klistpro.db.gz";
    /**
     * Passed as the second execute argument and opened as it is, without getCdnUrl.
     */
    private final static String MIRROR_URL = "http://mirror.example/android/klist/klistpro.db.gz";
    private DownloadTask downloadTask = null;

    /**
     * Sizes are in KiB; onStart is called from the background thread, while onProgress, onError
     * and onEnd run on the main thread.
     */
    public interface DownloadEventListener {
        void onStart(int totalSize);
        void onProgress(Integer... values);
        void onError(String errorMsg);
        void onEnd();
    }

    /**
     * Read by the task each time it reports, so setListener works before or during a download;
     * with no listener the events are dropped.
     */
    private DownloadEventListener listener;

    private Context context;

    public DBDownloadHelper(Context context) {
        this.context = context;
    }

    public boolean isDatabaseAvailable() {
        return FileUtils.isDbExists(context);
    }

    public void download() {
        // A finished task is replaced with a new one, since an AsyncTask instance can be executed
        // only once.
        if (downloadTask != null && downloadTask.isRunning()) {
            Log.w("DBDownloadHelper", "Download task is running");
            return;
        }

        downloadTask = new DownloadTask();
        downloadTask.execute(DOWNLOAD_URL, MIRROR_URL);
    }

    public void cancel() {
        // Only cancel task if task running
        if (null != downloadTask && downloadTask.isRunning) {
            // cancel(true) interrupts the background work; onPostExecute is then skipped, so the
            // downloaded .gz is not decompressed.
            downloadTask.cancel(true);
        }
    }

    public void setListener(DownloadEventListener listener) {
        this.listener = listener;
    }

    private class DownloadTask extends AsyncTask<String, Integer, String> {

        /**
         * Database path, set in onPreExecute on the main thread before doInBackground reaches
         * getTemporaryFilePath.
         */
        private String target = null;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes background writes
         * visible to onPostExecute.
         */
        protected boolean downloadSuccess = false;
        private boolean isRunning = false;

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (listener != null) {
                listener.onProgress(values);
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (downloadSuccess) {
                // Decompress
                final String source = this.getTemporaryFilePath();
                // Runs on the main thread after the background work, unpacking target.gz into
                // target.
                boolean isSuccess = FileUtils.decompress(source, target, true);

                if (isSuccess == false) {
                    // Notify to user
                    if (listener != null) listener.onError(context.getString(R.string.can_not_decompress_data));
                } else {
                    if (listener != null) listener.onEnd();
                }

            } else {

                // Notify user to deal with this problem
                if (listener != null) listener.onError(context.getString(R.string.can_not_download_data));
            }

            // Cleared after the listener callbacks, so a download call made from inside onEnd or
            // onError is refused with a warning.
            isRunning = false;
        }

        // A cancelled task gets this instead of onPostExecute, once its background work has ended
        @Override
        protected void onCancelled(String s) {
            isRunning = false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set before doInBackground starts, so a download call right after execute already
            // sees this task as running.
            isRunning = true;
            target = FileUtils.getDbPath(context);
        }

        @Override
        protected String doInBackground(String... strings) {

            try {
                String fullUrl = FileUtils.getCdnUrl(strings[0]);
                Log.d("DOWNLOAD", fullUrl);

                URL url = new URL(fullUrl);

                // Fall back to the mirror when the file is smaller than 5000 bytes
                URLConnection urlConnection = url.openConnection();
                urlConnection.setConnectTimeout(15000);
                urlConnection.connect();

                // getContentLength returns -1 when the length is unknown, and that also falls
                // under the 5000 check.
                int fileSize = urlConnection.getContentLength();
                // A 300-byte reply or an unknown length (-1) both switch to strings[1]; the
                // mirror's length is then used even if it is small too.
                if (fileSize < 5000) {
                    Log.i("DOWNLOAD", "Retry " + strings[1]);

                    url = new URL(strings[1]);
                    urlConnection = url.openConnection();
                    urlConnection.setConnectTimeout(15000);
                    urlConnection.connect();
                    fileSize = urlConnection.getContentLength();
                }

                // On start download
                if (listener != null) listener.onStart(fileSize / 1024);


                // Download the file; both streams are closed when the block ends, also on an error
                try (InputStream input = new BufferedInputStream(url.openStream());
                     OutputStream output = new FileOutputStream(getTemporaryFilePath(), false)) {
                    // url.openStream opens a new connection to whichever address was chosen above.
                    byte data[] = new byte[1024];
                    long total = 0;
                    int count = 0;
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // Each read takes at most 1024 bytes and posts one update; after 3000
                        // bytes the first value is 2.
                        publishProgress((int)(total / 1024), fileSize / 1024);
                        output.write(data, 0, count);
                    }

                    output.flush();
                }

                // Reached only when the stream ends normally; any exception, including a failed
                // connection, leaves this false and onPostExecute reports can_not_download_data.
                downloadSuccess = true;
            } catch (Exception e) {
                downloadSuccess = false;
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Also creates target's parent folder so the FileOutputStream can create its file; for a
         * target of /x/klistpro.db it returns /x/klistpro.db.gz.
         */
        protected String getTemporaryFilePath() {
            File f = new File(target);
            File d = new File(f.getParent() + File.separator);
            if (!d.exists()) {
                d.mkdirs();
            }

            return target + ".gz";
        }

        public synchronized boolean isRunning() {
            return isRunning;
        }
    }

    /**
     * Asks the server for changes since the saved timestamp, runs each returned item as an SQL
     * statement and saves the new timestamp only after all of them ran.
     */
    private class UpdateTask extends AsyncTask<String, Integer, String> {

        private boolean isRunning = false;
        public synchronized boolean isRunning() {
            return isRunning;
        }

        @Override
        protected String doInBackground(String... strings) {

            final String userAgent = "KList Pro 2.0";

            final AndroidHttpClient http = AndroidHttpClient.newInstance(userAgent, context);

            // 0 when nothing was saved yet, so the first request asks for every change.
            final Long timestamp = getLastUpdate();

            HttpGet update = new HttpGet(strings[0] + "?timestamp=" + timestamp);
            Log.v("DOWNLOAD", strings[0]);

            try {
                HttpResponse response = http.execute(update);
                HttpEntity entity = response.getEntity();
                BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
                StringBuilder sb = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }

                reader.close();

                JSONObject body = new JSONObject(sb.toString());
                JSONArray items = body.getJSONArray("items");
                // An empty list returns early and leaves the saved timestamp unchanged.
                if (items.length() == 0) {
                    return null;
                }

                final SQLiteDatabase db = DBManager.getInstance().open();
                for (int i = 0; i < items.length(); i ++) {
                    final String item = items.getString(i);
                    // Statements run one by one; one that throws jumps to the catch, skipping the
                    // rest and the timestamp save, so the next run asks again from the old
                    // timestamp.
                    db.execSQL(item);
                }
                DBManager.getInstance().close();

                final Long last = body.getLong("timestamp");
                saveLastUpdate(last);

            } catch (Exception e) {
                e.printStackTrace();
            }

            http.close();

            return null;
        }

        private Long getLastUpdate() {
            SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
            // Stored under latest_update in the default preferences, with 0 when absent.
            return preference.getLong("latest_update", 0);
        }

        private void saveLastUpdate(Long timestamp) {
            SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preference.edit();
            editor.putLong("latest_update", timestamp);
            // commit writes before returning, which this background thread can wait for.
            editor.commit();
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
        }
    }
}

/*
 * Stand-in for the parts of an Android device that Robolectric leaves out: the system's
 * DownloadManager fetching what the app enqueued, the media decoder that knows a song's length,
 * the system binding the app's service, the microphone writing a take where MediaRecorder was
 * told to, and the storage layout that puts an app's external files dir under the external storage
 * directory.
 */
package com.pelratro.klistpro.stubs;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

public class Device {

    /**
     * Gives the device its id, grants the permissions that the app's manifest asks for, as an
     * install does for its target SDK, and lets every song file that the media player opens play
     * for the stand-in mp3's length.
     */
    static void boot(Application app) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        try {
            shadowOf(app).grantPermissions(app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(StandInData.MP3_MILLIS, 0);
            }
        });
    }

    /** Creates the service and hands its binder to whoever binds it, as the system would. */
    public static <T extends Service> ServiceController<T> serve(Class<T> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
                controller.get().onBind(new Intent(app, serviceClass)));
        return controller;
    }

    /**
     * Runs each download that the app enqueued and that has not run: fetches its URL, writes the
     * file to its destination, marks it successful (failed on an HTTP error) and broadcasts
     * ACTION_DOWNLOAD_COMPLETE.
     */
    public static void completeDownloads() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        ShadowDownloadManager manager = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        for (long id = 0; id < manager.getRequestCount(); id++) {
            DownloadManager.Request request = manager.getRequest(id);
            int done = shadowOf(request).getStatus();
            if (done == DownloadManager.STATUS_SUCCESSFUL || done == DownloadManager.STATUS_FAILED) {
                continue;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(request).getUri().toString()).openConnection();
            int status = DownloadManager.STATUS_FAILED;
            if (connection.getResponseCode() == 200) {
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(shadowOf(request).getDestination().getPath());
                in.transferTo(out);
                out.close();
                in.close();
                status = DownloadManager.STATUS_SUCCESSFUL;
            }
            shadowOf(request).setStatus(status);
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
    }

    /** Runs the main looper (and so the clock) in small steps until the condition holds. */
    public static void idleUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    /**
     * As on a device, an app's external files lie in Android/data/<package>/files of the
     * external storage.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class Storage extends ShadowContextImpl {
        @Override
        @Implementation
        protected File getExternalFilesDir(String type) {
            File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/"
                    + RuntimeEnvironment.getApplication().getPackageName() + "/files" + (type == null ? "" : "/" + type));
            dir.mkdirs();
            return dir;
        }
    }

    /** The microphone: a take holds its bytes once the recorder stops. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        @Override
        @Implementation
        protected void stop() {
            try {
                OutputStream out = new FileOutputStream(getOutputPath());
                out.write(new byte[2048]);
                out.close();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            super.stop();
        }
    }
}

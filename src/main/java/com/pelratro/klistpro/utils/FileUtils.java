/*
 * Static helpers for song files, downloads, the database location, archives and recording paths.
 * downloadSong builds an expiring signed CDN URL through getSongUrl and getCdnUrl. It enqueues the
 * download with DownloadManager to the path from getStorageFilePath and records it in
 * DownloadQueue. After the download completes, unzipFile extracts the archive beside itself and
 * deletes it. Songs and lyrics are then found as songCode.mp3 and songCode.txt in the app's
 * external files folder. The remaining helpers normalize text, build timestamped recording paths
 * and format byte counts.
 */
package com.pelratro.klistpro.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.pelratro.klistpro.AppConfig;
import com.pelratro.klistpro.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.digest.DigestUtils;

public class FileUtils {
    private static final String TAG = "FileUtils";
    /**
     * Buffer length used by decompress; unzipFile uses its own 1024-byte buffer.
     */
    private static int BUFFER_SIZE = 4096;

    /**
     * Returns false when the .mp3 is missing, even if a lyric file exists. Otherwise it deletes
     * the lyric if present and returns the result of deleting the .mp3.
     */
    public static boolean deleteSongFile(Context context, String songCode) {
        String fullPath = getFullPathSong(context, songCode);
        File file = new File(fullPath);
        if (file.exists()) {
            // Delete lyric.
            String lyricPath = getFullPathLyric(context, songCode);
            File lyricFile = new File(lyricPath);
            if (lyricFile.exists()) {
                lyricFile.delete();
            }

            // Delete song.
            return file.delete();
        } else {
            return false;
        }
    }

    public static String getFullPathSong(Context ctx, String songCode) {
        File file = new File(ctx.getExternalFilesDir(null), songCode + ".mp3");
        return file.getPath();
    }

    public static String getFullPathLyric(Context ctx, String songCode) {
        File file = new File(ctx.getExternalFilesDir(null), songCode + ".txt");
        return file.getPath();
    }

    public static boolean checkExistsSong(Context ctx, String songCode) {
        String path = getFullPathSong(ctx, songCode);
        File file = new File(path);
        return file.exists();
    }

    /**
     * Gunzips one stream from source into dest and returns false on any exception. The source is
     * deleted only after the whole copy has been written and the streams closed. The
     * try-with-resources closes them a second time, which has no further effect.
     */
    public static boolean decompress(String source, String dest, boolean removeSource) {
        boolean success = true;
        try (FileInputStream in = new FileInputStream(source);
             GZIPInputStream stream = new GZIPInputStream(in);
             FileOutputStream fos = new FileOutputStream(dest)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                fos.write(buffer, 0, count);
            }
            fos.flush();
            fos.close();
            stream.close();
            if (removeSource) {
                File file = new File(source);
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    /**
     * Picks the database folder from the FLAG_EXTERNAL_STORAGE bit of this app's own package info.
     * Any exception falls back to a fixed internal path.
     */
    public static String getDbPath(Context context) {
        String path;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo("com.pelratro.klistpro", 0);
            boolean isExternal = ((info.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE)
                    == ApplicationInfo.FLAG_EXTERNAL_STORAGE);

            if (isExternal)
                path = context.getExternalFilesDir(null).getPath() + File.separator + "klistpro.db";
            else
                path = context.getDir("klistpro", Context.MODE_PRIVATE) + File.separator + "klistpro.db";

        } catch (Exception e) {
            e.printStackTrace();
            path = "/data/data/com.pelratro.klistpro/files/klistpro.db";

        }
        return path;
    }

    public static boolean isDbExists(Context context) {
        String path = getDbPath(context);
        File f = new File(path);
        return f.isFile() && f.exists();
    }

    /**
     * Returns the DownloadManager id, or 0 on any failure; in that case nothing is added to
     * DownloadQueue. A toast appears only when the exception message contains the "Unknown URL
     * content" text.
     */
    public static long downloadSong(Context context, String songCode, String songName) {
        try {
            long downloadId;
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(getSongUrl(songCode)));
            request.setTitle("Karaoke Pro");
            request.setDescription("Download Song " + songName);
            // This is the same path that SongDownloadService.addDownloaded later unzips.
            request.setDestinationUri(Uri.fromFile(new File(getStorageFilePath(songCode))));

            Log.d(TAG, Environment.getExternalStorageDirectory().getAbsolutePath());

            downloadId = downloadManager.enqueue(request);
            DownloadQueue.QueueItem queueItem = new DownloadQueue.QueueItem(downloadId, songCode, songName);
            // The queue entry is written only after enqueue returns an id, since that id is its
            // key.
            DownloadQueue.getInstance(context).addItem(queueItem);
            return downloadId;
        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null && e.getMessage().contains("Unknown URL content")) {
                Toast.makeText(context, R.string.download_manager_disabled, Toast.LENGTH_LONG).show();
            }
        }
        return 0;
    }

    /**
     * Creates the folder as a side effect and builds the path by hand from the external storage
     * root. For example, song code 123 ends in files/123.zip.
     */
    public static String getStorageFilePath(String songCode) {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.pelratro.klistpro/files/";
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return path + songCode + ".zip";
    }

    public static String getSongUrl(String songCode) {
        String path = "/" + songCode + ".zip";
        return getCdnUrl(path);
    }

    /**
     * The expiry is the current epoch second plus 300. The MD5 of expiry + path + salt is
     * Base64-encoded, with '+' and '/' swapped for '-' and '_'. It is trimmed to drop the newline
     * that Base64.DEFAULT appends. For example, a current time of 1000 gives expiry 1300, a hashed
     * value of "1300/123.zip" plus the salt, and a query of secure=<hash>,1300.
     */
    public static String getCdnUrl(String url) {
        String token = AppConfig.getDownloadSalt();
        long currentTime = System.currentTimeMillis() / 1000L;
        // Link expires five minutes from now.
        currentTime = currentTime + 300;
        String value = currentTime + url + token;
        String md5 = Base64.encodeToString(DigestUtils.md5(value), Base64.DEFAULT)
                .replace("+", "-")
                .replace("/", "_");
        return "http://cdn.example" + url + "?secure=" + md5.trim() + "," + currentTime;
    }

    /**
     * Writes each entry under outFolder. An entry whose canonical path falls outside that folder
     * aborts with an IOException, which leaves the files already written and the zip in place. The
     * zip is deleted only after every entry has been extracted.
     */
    public static void unzipFile(String zipFile, String outFolder) throws IOException {
        FileInputStream fis = new FileInputStream(zipFile);
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
        ZipEntry ze;

        try {
            String outPath = new File(outFolder).getCanonicalPath();
            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();
                File outFile = new File(outFolder, filename);
                // Appending the separator keeps a sibling folder whose name merely starts the
                // same, such as files2 beside files, from passing the check.
                if (!outFile.getCanonicalPath().startsWith(outPath + File.separator)) {
                    throw new IOException("Zip entry outside target folder: " + filename);
                }
                try (FileOutputStream fout = new FileOutputStream(outFile)) {
                    byte[] buffer = new byte[1024];
                    int count;
                    while ((count = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                }
            }
        } finally {
            zis.close();
            fis.close();
        }

        File file = new File(zipFile);
        if (file.exists())
            file.delete();
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, and the regex removes
     * the marks, so "é" becomes "e". Letters with no decomposition, such as "đ", stay unchanged.
     */
    public static String stripAccents(String s)
    {
        if (s == null)
            return null;

        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        s = Normalizer.normalize(s, Normalizer.Form.NFD);
        s = pattern.matcher(s).replaceAll("");
        return s;
    }

    public static String getRecordStorageRoot()
    {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                + "KListPro" + File.separator
                + "Record";
    }

    /**
     * Builds songName_<14-digit local timestamp>.3gp under getRecordStorageRoot, creating that
     * folder if needed; songName is used unchanged.
     */
    public static String getRecordStoragePath(Context context, String songName)
    {
        // Build filename
        DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        Date now = new Date();
        String fileName = songName+"_"+formatter.format(now)+".3gp";

        String rootPath = getRecordStorageRoot();
        File root = new File(rootPath);
        if (!root.exists()) {
            root.mkdirs();
        }

        return root+File.separator+fileName;
    }

    /**
     * Output follows the context's locale and Formatter's short rounding.
     */
    public static String humanReadableByteCount(Context context, long bytes) {
        return Formatter.formatShortFileSize(context, bytes);
    }
}

/*
 * Stand-in data for the test servers in StandInServers: builds the song database, the song zips
 * and the update list that the real CDN and update server would serve, from stubs/data.
 */
package com.pelratro.klistpro.stubs;

import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class StandInData {
    /** Length of the silent mp3 in each song zip; every lyric file ends before it. */
    static final int MP3_MILLIS = 20000;

    static File file(String name) {
        return new File(System.getProperty("stubs.dir", "stubs"), "data/" + name);
    }

    static String read(String name) throws IOException {
        return new String(Files.readAllBytes(file(name).toPath()), "UTF-8");
    }

    /** The database built from songs.sql, gzipped without compression. */
    static byte[] databaseGz() throws IOException {
        File db = File.createTempFile("standin-songs", ".db");
        SQLiteDatabase sqlite = SQLiteDatabase.openOrCreateDatabase(db, null);
        for (String sql : read("songs.sql").split(";\\s*\n")) {
            if (sql.trim().length() > 0) {
                sqlite.execSQL(sql);
            }
        }
        sqlite.close();
        byte[] bytes = Files.readAllBytes(db.toPath());
        db.delete();
        return gzip(bytes, Deflater.NO_COMPRESSION);
    }

    static byte[] gzip(byte[] data, final int level) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream out = new GZIPOutputStream(bytes) {
            {
                def.setLevel(level);
            }
        };
        out.write(data);
        out.close();
        return bytes.toByteArray();
    }

    /** <code>.zip holding <code>.mp3 and <code>.txt, or null when the song has no lyric file. */
    static byte[] songZip(String songCode) throws IOException {
        File lyric = file("lyrics/" + songCode + ".txt");
        if (!lyric.isFile()) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry(songCode + ".mp3"));
        zip.write(silentMp3());
        zip.putNextEntry(new ZipEntry(songCode + ".txt"));
        zip.write(Files.readAllBytes(lyric.toPath()));
        zip.close();
        return bytes.toByteArray();
    }

    /** MPEG-1 Layer III, 32 kbit/s, 32 kHz, mono: 144-byte frames of 36 ms, all samples zero. */
    static byte[] silentMp3() {
        int frames = MP3_MILLIS / 36 + 1;
        byte[] mp3 = new byte[frames * 144];
        for (int i = 0; i < frames; i++) {
            mp3[i * 144] = (byte) 0xFF;
            mp3[i * 144 + 1] = (byte) 0xFB;
            mp3[i * 144 + 2] = (byte) 0x18;
            mp3[i * 144 + 3] = (byte) 0xC4;
        }
        return mp3;
    }

    /** The songs of updates.json whose version is above the given one, as a JSON array. */
    static String updatesAfter(int version) throws Exception {
        JSONArray all = new JSONArray(read("updates.json"));
        JSONArray newer = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("version") > version) {
                newer.put(all.getJSONObject(i));
            }
        }
        return newer.toString();
    }
}

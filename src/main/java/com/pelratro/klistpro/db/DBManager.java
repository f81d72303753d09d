/*
 * Keeps one process-wide DBHelper behind a singleton and hands out a shared writable database,
 * counting open calls so it is fetched only on the first one. Callers pair open with close, and
 * initialize must run before getInstance. reInitialize replaces the instance with a new helper and
 * a zero counter.
 */
package com.pelratro.klistpro.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.crashlytics.android.Crashlytics;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class DBManager {
    private AtomicInteger openCounter = new AtomicInteger();
    private static DBManager instance;
    private DBHelper dbHelper;
    private SQLiteDatabase database;

    private DBManager(Context context) {
        dbHelper = new DBHelper(context);
    }

    /**
     * Returns true only for the call that creates the instance; later calls keep the helper built
     * from the first context.
     */
    public static synchronized boolean initialize(Context c) {
        if (instance == null) {
            instance = new DBManager(c);
            return true;
        }

        return false;
    }

    public static synchronized void reInitialize(Context c) {
        instance = new DBManager(c);
    }

    public static synchronized DBManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Instance still not initial yet!");
        }
        return instance;
    }

    public synchronized SQLiteDatabase open() {
        // Only the open that moves the counter from 0 to 1 fetches the database and sets the
        // Vietnamese locale; later ones return the same object.
        if (openCounter.incrementAndGet() == 1) {
            database = dbHelper.getWritableDatabase();

            // Set the default language to vi-VN
            database.setLocale(new Locale("vi", "VN"));
        }
        return database;
    }

    public synchronized void close() {
        // Keeps the counter from dropping below zero when close is called more often than open.
        if (openCounter.get() == 0) return;
        if (openCounter.decrementAndGet() == 0) {
        }
    }

    public synchronized void closeAll() {
        try {
            database.isOpen();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }
}

/*
 * Caches the genres table, without the row whose name_en is All, in sort_order. Keys are
 * Vietnamese names when the default locale is vi_VN and English names otherwise. getAll and
 * getAllName reload the cache when the default locale has changed since the last load. getIdByName
 * reads the cache as it is, so it needs an earlier getAll or getAllName.
 */
package com.pelratro.klistpro.db;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

public class GenreHelper {
    public static final String VN_LOCALE = "vi_VN";
    private static GenreHelper _instance = null;
    /**
     * LinkedHashMap keeps the query's sort_order; two genres with the same key collapse into the
     * last one read.
     */
    private LinkedHashMap<String, Genre> _cached;
    /**
     * Compared by _load with the current default locale to decide whether to reload.
     */
    private String currentLocale = Locale.getDefault().toString();

    private GenreHelper() {

    }

    public static synchronized GenreHelper getInstance() {
        if (_instance == null) {
            _instance = new GenreHelper();
        }
        return _instance;
    }

    private void _load() {
        // Reload when nothing is cached yet or the locale has changed
        if (_cached == null
                || currentLocale.equalsIgnoreCase(Locale.getDefault().toString()) == false) {
            // Store the new locale to memory
            currentLocale = Locale.getDefault().toString();

            _cached = new LinkedHashMap<String, Genre>();
            String sql = "SELECT * FROM genres WHERE name_en != 'All' ORDER BY sort_order";
            Cursor cursor = DBManager.getInstance().open().rawQuery(sql, null);
            while (cursor.moveToNext()) {
                Genre genre = Genre.fromCursor(cursor);

                // If language is vietnamese
                if (currentLocale.equals(VN_LOCALE)) {
                    _cached.put(genre.getName(), genre);
                } else {
                    _cached.put(genre.getNameEn(), genre);
                }
            }

            cursor.close();
            DBManager.getInstance().close();
        }
    }

    public ArrayList<Genre> getAll() {
        this._load();

        // A new list each call, so callers can change it without touching the cache.
        return new ArrayList<Genre>(_cached.values());
    }

    public String[] getAllName() {
        this._load();

        final ArrayList<String> all = new ArrayList<String>(_cached.size());
        for (Genre g : _cached.values()) {
            // if language is vietnamese
            if (currentLocale.equals(VN_LOCALE)) {
                all.add(g.getName());
            } else {
                all.add(g.getNameEn());
            }
        }

        return all.toArray(new String[all.size()]);
    }

    /**
     * Gives 0 when the name is not a key, such as an English name after a switch to vi_VN; with
     * nothing loaded yet, _cached is null and this throws.
     */
    public int getIdByName(String name) {
        int id = 0;

        if (_cached.containsKey(name)) {
            id = _cached.get(name).getId();
        }

        return id;
    }
}

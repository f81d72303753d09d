package com.pelratro.klistpro.db;

import android.database.Cursor;

/**
 * A row of the genres table; songs refer to it by id in their Genre column.
 */
public class Genre {
    private int id;
    private String name;
    private String nameEn;

    public static Genre fromCursor(Cursor cursor) {
        Genre genre = new Genre();
        genre.id = cursor.getInt(cursor.getColumnIndex("id"));
        genre.name = cursor.getString(cursor.getColumnIndex("name"));
        genre.nameEn = cursor.getString(cursor.getColumnIndex("name_en"));
        return genre;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNameEn() {
        return nameEn;
    }
}

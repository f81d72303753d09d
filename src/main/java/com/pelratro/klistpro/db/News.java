/*
 * Carries one news item's title, content and creation time. fromCursor reads a row and expects
 * title, content and created_at columns. New items are built with the setters and stored by save,
 * which sets the creation time.
 */
package com.pelratro.klistpro.db;

import android.database.Cursor;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A row of tblnews. It travels to NewsActivity as the Intent extra "news".
 */
public class News implements Serializable {
    private String title;
    private String content;
    private String createdAt;

    public static News fromCursor(Cursor cursor) {
        News news = new News();
        news.title = cursor.getString(cursor.getColumnIndex("title"));
        news.content = cursor.getString(cursor.getColumnIndex("content"));
        news.createdAt = cursor.getString(cursor.getColumnIndex("created_at"));
        return news;
    }

    /**
     * Inserts the news into tblnews, created now.
     */
    public void save() {
        // Locale.US keeps the digits in ASCII whatever the device locale, so the stored text
        // follows this pattern exactly; getCreatedAt returns it as is.
        createdAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        // Bound arguments stop quotes in the title or content from breaking the SQL; the database
        // is closed right after this single insert.
        DBManager.getInstance().open().execSQL("INSERT INTO tblnews (title, content, created_at) VALUES (?, ?, ?)",
                new Object[]{title, content, createdAt});
        DBManager.getInstance().close();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreatedAt() {
        return createdAt;
    }
}

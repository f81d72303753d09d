/*
 * Base for loaders that run a subclass's query on a background thread and manage the resulting
 * cursors through the loader lifecycle. Subclasses only implement getCursor. loadInBackground runs
 * it, and deliverResult passes the cursor on only while the loader is started and closes the
 * cursor it replaces. Cancelled results and the cursor held at reset are closed, so none of these
 * is left open.
 */
package com.pelratro.klistpro.db.loaders;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loads the cursor that getCursor() gives in the background, then keeps, delivers and closes its
 * cursors as a CursorLoader does.
 */
public abstract class BaseCursorLoader extends AsyncTaskLoader<Cursor> {
    protected SQLiteDatabase dbHandler;
    private Cursor mCursor;

    public BaseCursorLoader(Context context) {
        super(context);
    }

    public abstract Cursor getCursor();

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = getCursor();
        if (cursor != null) {
            // Fill the cursor's window here rather than on the main thread.
            cursor.getCount();
        }
        return cursor;
    }

    @Override
    public void deliverResult(Cursor cursor) {
        // A result that arrives after reset has no receiver, so it is closed here.
        if (isReset()) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        Cursor old = mCursor;
        mCursor = cursor;
        if (isStarted()) {
            super.deliverResult(cursor);
        }
        // The previous cursor is closed only after the new one has been delivered, so the receiver
        // has already switched away from it.
        if (old != null && old != cursor && !old.isClosed()) {
            old.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (mCursor != null) {
            deliverResult(mCursor);
        }
        // A content change or a missing cached cursor starts a new load; otherwise the cached
        // cursor delivered above is enough.
        if (takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mCursor = null;
    }
}

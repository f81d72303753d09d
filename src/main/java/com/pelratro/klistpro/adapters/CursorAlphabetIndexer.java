/*
 * Maps the rows of a name-sorted song cursor to letter sections for a fast-scrolling list, and
 * maps sections back to rows. The adapter's cursor is checked on each lookup. When it differs from
 * the cursor indexed last, the section of every row is computed once into mRowSections, and both
 * lookups then read that array. The sections are the single characters of the alphabet string, in
 * order.
 */
package com.pelratro.klistpro.adapters;

import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.widget.SectionIndexer;

import com.pelratro.klistpro.utils.FileUtils;

/**
 * Sections of a song list by the first letter of the song's name, over the adapter's current
 * cursor, which is sorted by name. Names that start with no letter of the alphabet fall in its
 * first section, "#".
 */
public class CursorAlphabetIndexer implements SectionIndexer {
    private CursorAdapter mAdapter;
    private String mAlphabet;
    private String[] mSections;
    private Cursor mIndexedCursor;
    /**
     * Section index for each row; it is empty until a cursor with rows has been indexed.
     */
    private int[] mRowSections = new int[0];

    public CursorAlphabetIndexer(CursorAdapter adapter, String alphabet) {
        mAdapter = adapter;
        mAlphabet = alphabet;
        mSections = new String[alphabet.length()];
        for (int i = 0; i < alphabet.length(); i++) {
            mSections[i] = String.valueOf(alphabet.charAt(i));
        }
    }

    @Override
    public Object[] getSections() {
        return mSections;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        int[] rows = index();
        for (int i = 0; i < rows.length; i++) {
            // Returns the first row whose section is at or past the requested one; e.g. with row
            // sections {0,0,2,3}, section 1 maps to row 2.
            if (rows[i] >= sectionIndex) {
                return i;
            }
        }
        // When no row reaches the section, the last row is returned, or 0 for an empty list.
        return Math.max(0, rows.length - 1);
    }

    @Override
    public int getSectionForPosition(int position) {
        int[] rows = index();
        return position >= 0 && position < rows.length ? rows[position] : 0;
    }

    private int[] index() {
        Cursor cursor = mAdapter.getCursor();
        // The index is rebuilt only when the adapter has swapped in another cursor object; changes
        // inside the same cursor object are not picked up.
        if (cursor != mIndexedCursor) {
            mIndexedCursor = cursor;
            mRowSections = new int[cursor == null || cursor.isClosed() ? 0 : cursor.getCount()];
            if (mRowSections.length > 0) {
                // The cursor's position is saved and restored, so the adapter's own use of the
                // cursor is left where it was.
                int saved = cursor.getPosition();
                int column = cursor.getColumnIndex("name");
                for (int i = 0; cursor.moveToPosition(i); i++) {
                    mRowSections[i] = sectionOf(cursor.getString(column));
                }
                cursor.moveToPosition(saved);
            }
        }
        return mRowSections;
    }

    private int sectionOf(String name) {
        if (name == null || name.isEmpty()) {
            return 0;
        }
        // Accents are stripped and Đ/đ are mapped to D before upper-casing, so 'đêm' lands in the
        // D section if the alphabet has one; a character missing from the alphabet falls to
        // section 0.
        String first = FileUtils.stripAccents(name.substring(0, 1)).replace('Đ', 'D').replace('đ', 'd').toUpperCase();
        return Math.max(0, mAlphabet.indexOf(first.charAt(0)));
    }
}

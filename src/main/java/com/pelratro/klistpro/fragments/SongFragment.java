/*
 * Shows the song list in a ListView fed by a cursor loader, filtered by a search keyword and by
 * genres picked in a dialog. Every filter change rebuilds the where clause and sort order in
 * getDefaultBundle and restarts the loader under LOADER_ID, and each finished cursor is swapped
 * into the SongAdapter. The fragment registers on the app event bus when it is constructed and
 * unregisters in onDestroy, so search, download and purchase events can arrive before any view
 * exists. A banner ad is requested only while ads are enabled, and ad loads, search focus and
 * purchases show or hide it.
 */
package com.pelratro.klistpro.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pelratro.klistpro.AppMain;
import com.pelratro.klistpro.MainActivity;
import com.pelratro.klistpro.R;
import com.pelratro.klistpro.adapters.SongAdapter;
import com.pelratro.klistpro.db.DBManager;
import com.pelratro.klistpro.db.GenreHelper;
import com.pelratro.klistpro.db.loaders.SongLoader;
import com.pelratro.klistpro.events.BuySuccessEvent;
import com.pelratro.klistpro.events.DownloadCompleteEvent;
import com.pelratro.klistpro.events.OnSearchEvent;
import com.pelratro.klistpro.events.SearchFocusChange;
import com.pelratro.klistpro.utils.CircleButton;
import com.pelratro.klistpro.utils.FileUtils;

import java.util.ArrayList;

public class SongFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    private ListView mListView;
    public static final int LOADER_ID = 0x64;
    /**
     * Genre ids picked in the dialog; an empty list means no genre filter. OK rebuilds it and Show
     * all clears it.
     */
    protected ArrayList<Integer> selectedGenres = new ArrayList<>();
    /**
     * Last search text. getDefaultBundle overwrites it with its accent-stripped form.
     */
    private String mKeyword;
    private AdView mAdView;

    public SongFragment() {
        AppMain.getEventBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_song, container, false);
        mListView = (ListView) v.findViewById(R.id.songList);
        TextView emptyView = (TextView) v.findViewById(android.R.id.empty);
        mListView.setEmptyView(emptyView);
        mAdView = (AdView) v.findViewById(R.id.adView);
        if (AppMain.getInstance().isShouldShowAds()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            // The banner is made visible only after an ad has actually loaded.
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    showAds();
                }
            });
        }

        CircleButton btnGenre = (CircleButton) v.findViewById(R.id.btnGenre);
        btnGenre.setOnClickListener(this);

        // The adapter starts with a null cursor and gets its rows in onLoadFinished.
        mListView.setAdapter(getAdapter());

        initLoader();

        return v;
    }


    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return new SongLoader(getActivity(), args);
    }

    /**
     * The casts assume a SongAdapter on the list and a MainActivity host. hideFlashScreen runs
     * after every finished load, not only the first one.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        ((SongAdapter) mListView.getAdapter()).swapCursor(data);
        ((MainActivity) getActivity()).hideFlashScreen();
    }

    /**
     * Swapping in null makes the adapter let go of the cursor the loader is about to close.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        ((SongAdapter) mListView.getAdapter()).swapCursor(null);
    }

    /**
     * A loader under LOADER_ID that was reset is restarted with fresh arguments. Otherwise
     * initLoader creates one, or reconnects to the existing one and keeps its earlier arguments
     * and data.
     */
    protected void initLoader() {
        Loader<Cursor> loader = getActivity().getSupportLoaderManager().getLoader(LOADER_ID);
        if (loader != null && loader.isReset()) {
            getActivity().getSupportLoaderManager().restartLoader(LOADER_ID, getDefaultBundle(), this);
        } else {
            getActivity().getSupportLoaderManager().initLoader(LOADER_ID, getDefaultBundle(), this);
        }
    }

    private SongAdapter getAdapter() {
        return new SongAdapter(getActivity(), null, false);
    }

    private Bundle getDefaultBundle() {
        Bundle bundle = new Bundle();
        // The always-true start lets every filter be appended as " AND ...". With no keyword and
        // no genres, the clause matches every song.
        StringBuffer where = new StringBuffer(" 1 = 1 ");
        if (mKeyword != null && !mKeyword.isEmpty()) {
            mKeyword = FileUtils.stripAccents(mKeyword);
            // quotes are doubled so the keyword stays inside the SQL string literal
            String keyword = mKeyword.replace("'", "''");
            // The prefix picks the column. For example, "@Tom's" becomes keyword "@Tom''s", and
            // substring(1) gives " AND author_clear LIKE '%Tom''s%'". "*" searches lyrics, "$"
            // searches names, and no prefix searches name or author. A bare "@" yields '%%', which
            // matches every non-null value.
            if (mKeyword.startsWith("@")) {
                String likeQuery = "'%" + keyword.substring(1) + "%'";
                where.append(" AND author_clear LIKE " + likeQuery);
            } else if (mKeyword.startsWith("*")) {
                String likeQuery = "'%" + keyword.substring(1) + "%'";
                where.append(" AND lyric_clear LIKE " + likeQuery);
            } else if (mKeyword.startsWith("$")) {
                String likeQuery = "'%" + keyword.substring(1) + "%'";
                where.append(" AND name_clear LIKE " + likeQuery);
            } else {
                where.append(" AND (name_clear LIKE '%" + keyword + "%' OR author_clear LIKE '%" + keyword + "%')");
            }
        }

        // For example, ids [3, 7] append " AND Genre IN (3,7)". sep is empty before the first id,
        // so no comma leads the list.
        if (selectedGenres.size() > 0) {
            where.append(" AND Genre IN (");
            String sep = "";
            for (int genre : selectedGenres) {
                where.append(sep).append(genre);
                sep = ",";
            }
            where.append(")");
        }

        bundle.putString("whereStatement", where.toString());
        bundle.putString("orderby", "name_clear COLLATE NOCASE ASC");
        return bundle;
    }

    @Override
    public void onDestroy() {
        DBManager.getInstance().close();
        AppMain.getEventBus().unregister(this);
        super.onDestroy();
    }

    /**
     * Re-runs the query with the current keyword and genres so new downloads show up. The catch
     * covers calls while the fragment is not attached, when getActivity() is null, since the bus
     * calls this from construction until onDestroy.
     */
    public void onEvent(DownloadCompleteEvent evt) {
        try {
            getActivity().getSupportLoaderManager().restartLoader(LOADER_ID, getDefaultBundle(), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onEvent(BuySuccessEvent evt) {
        try {
            hideAds();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onEvent(OnSearchEvent evt) {
        try {
            doSearch(evt.text);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null or empty string removes the keyword filter on the next query.
     */
    public void doSearch(String s) {
        mKeyword = s;
        refreshList();
    }

    public void refreshList() {
        try {
            getActivity().getSupportLoaderManager().restartLoader(LOADER_ID, getDefaultBundle(), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showGenreDialog() {

        // checked mirrors genres by index and starts from the ids already in selectedGenres.
        // GenreHelper maps names to ids in both directions.
        final String[] genres = GenreHelper.getInstance().getAllName();
        final boolean[] checked = new boolean[genres.length];
        for (int i = 0; i < genres.length; i++)
            if (selectedGenres.contains(GenreHelper.getInstance().getIdByName(genres[i])))
                checked[i] = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The listener only keeps checked in step with the boxes; nothing is applied until OK.
        builder.setTitle(R.string.select_genres).setMultiChoiceItems(genres, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if (isChecked)
                    checked[which] = true;
                else
                    checked[which] = false;
            }
        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clearing first means genres that were unchecked drop out of the filter.
                selectedGenres.clear();
                for (int i = 0; i < genres.length; i++) {
                    if (checked[i])
                        selectedGenres.add(GenreHelper.getInstance().getIdByName(genres[i]));
                }
                refreshList();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            // Cancel leaves selectedGenres as it was. Changes lived only in the local checked
            // array, which is thrown away with the dialog.
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).setNeutralButton(R.string.show_all, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reloads only when a genre filter was set; otherwise the rows would be unchanged.
                if (selectedGenres.size() > 0) {
                    selectedGenres.clear();
                    refreshList();
                }
            }
        });

        builder.create().show();
    }

    @Override
    public void onClick(View v) {
        // btnGenre is the only view that has this listener.
        if (v.getId() == R.id.btnGenre) {
            showGenreDialog();
        }
    }

    /**
     * Runs on the main thread because it changes view visibility. The banner is hidden while
     * search has focus, and shown again after it only while ads are on.
     */
    public void onEventMainThread(SearchFocusChange evt) {
        if (evt.hasFocus) {
            hideAds();
        } else if (AppMain.getInstance().isShouldShowAds()) {
            showAds();
        }
    }

    public void showAds() {
        // mAdView is set only in onCreateView, but bus events can call this from construction on.
        if (mAdView != null) {
            mAdView.setVisibility(View.VISIBLE);
        }
    }

    public void hideAds() {
        if (mAdView != null) {
            mAdView.setVisibility(View.GONE);
        }
    }
}

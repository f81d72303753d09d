/*
 * Lists songs whose is_downloaded is 1, sorted case-insensitively by name_clear, in a ListView
 * backed by a SongAdapter. onCreateView hides the genre button, sets an empty-state view and
 * starts the loader under LOADER_ID. SongLoader runs the query, and onLoadFinished swaps the
 * resulting cursor into the adapter. A DownloadCompleteEvent restarts the loader so new downloads
 * appear, and a BuySuccessEvent hides the banner. onDestroy closes the DBManager database and
 * unregisters from the event bus.
 */
package com.pelratro.klistpro.fragments;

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

import com.pelratro.klistpro.AppMain;
import com.pelratro.klistpro.R;
import com.pelratro.klistpro.adapters.SongAdapter;
import com.pelratro.klistpro.db.DBManager;
import com.pelratro.klistpro.db.loaders.SongLoader;
import com.pelratro.klistpro.events.BuySuccessEvent;
import com.pelratro.klistpro.events.DownloadCompleteEvent;
import com.pelratro.klistpro.utils.CircleButton;
import com.startapp.android.publish.banner.Banner;

public class DownloadedFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * The loader lives in the activity's loader manager, so this ID must not clash with other
     * loaders in the same activity.
     */
    public static final int LOADER_ID = 200;
    private ListView mListView;

    private Banner mAdView;

    public DownloadedFragment() {
        // Registered in the constructor, so events can arrive before any view or activity exists.
        // The handlers' try blocks absorb that case. onDestroy unregisters.
        AppMain.getEventBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_song_downloaded, container, false);

        CircleButton btnGenre = (CircleButton) v.findViewById(R.id.btnGenre);
        btnGenre.setVisibility(View.GONE);

        TextView emptyView = (TextView) v.findViewById(android.R.id.empty);

        mListView = (ListView) v.findViewById(R.id.songList);
        mListView.setEmptyView(emptyView);

        mListView.setAdapter(getAdapter());

        // mAdView stays null when ads are off, which makes showAds and hideAds do nothing.
        if (AppMain.getInstance().isShouldShowAds())
            mAdView = (Banner) v.findViewById(R.id.adView);

        initLoader();
        return v;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // args is the bundle given to initLoader or restartLoader, always getDefaultBundle's here.
        return new SongLoader(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        ((SongAdapter) mListView.getAdapter()).swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        ((SongAdapter) mListView.getAdapter()).swapCursor(null);
    }

    protected void initLoader() {
        // A loader that exists but was reset is restarted with a fresh bundle. Otherwise
        // initLoader either creates the loader or reuses the existing one and its last cursor,
        // ignoring the new bundle.
        Loader<Cursor> loader = getActivity().getSupportLoaderManager().getLoader(LOADER_ID);
        if (loader != null && loader.isReset()) {
            getActivity().getSupportLoaderManager().restartLoader(LOADER_ID, getDefaultBundle(), this);
        } else {
            getActivity().getSupportLoaderManager().initLoader(LOADER_ID, getDefaultBundle(), this);
        }
    }

    private SongAdapter getAdapter() {
        // The adapter starts with no cursor; the first result arrives through onLoadFinished.
        return new SongAdapter(getActivity(), null, false);
    }

    private Bundle getDefaultBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("whereStatement", "is_downloaded = 1");
        bundle.putString("orderby", "name_clear COLLATE NOCASE ASC");
        return bundle;
    }

    @Override
    public void onDestroy() {
        DBManager.getInstance().close();
        AppMain.getEventBus().unregister(this);
        super.onDestroy();
    }

    public void onEvent(DownloadCompleteEvent evt) {
        try {
            // restartLoader discards the previous query and runs it again. getActivity() is null
            // when detached, and the resulting exception is caught below.
            getActivity().getSupportLoaderManager().restartLoader(LOADER_ID, getDefaultBundle(), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onEvent(BuySuccessEvent evt) {
        try {
            // hideAds checks for a null banner; the catch covers anything thrown by the banner
            // itself.
            hideAds();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showAds() {
        if (mAdView != null) {
            mAdView.showBanner();
        }
    }

    public void hideAds() {
        if (mAdView != null) {
            mAdView.hideBanner();
        }
    }
}

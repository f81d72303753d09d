/*
 * Shows news items from a NewsAdapter in a list with an empty-state view, plus a button that opens
 * RequestSongDialog. It also shows a Google Mobile Ads banner. When ads are enabled, an ad request
 * is loaded, and the banner is made visible once onAdLoaded fires. A NewsUpdated event refreshes
 * the news, and a BuySuccessEvent hides the banner.
 */
package com.pelratro.klistpro.fragments;

import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pelratro.klistpro.AppMain;
import com.pelratro.klistpro.R;
import com.pelratro.klistpro.adapters.NewsAdapter;
import com.pelratro.klistpro.dialogs.RequestSongDialog;
import com.pelratro.klistpro.events.BuySuccessEvent;
import com.pelratro.klistpro.events.NewsUpdated;

public class HomeFragment extends Fragment {
    private ListView mListView;
    private NewsAdapter mNewsAdapter;

    private AdView mAdView;

    public HomeFragment() {
        // Registered in the constructor, so events may arrive before onCreateView has set any
        // fields. onDestroy unregisters.
        AppMain.getEventBus().register(this);
    }

    @Override
    public void onDestroy() {
        AppMain.getEventBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_home, container, false);

        mListView = (ListView) v.findViewById(R.id.newsList);

        TextView emptyView = (TextView) v.findViewById(android.R.id.empty);
        mListView.setEmptyView(emptyView);

        // If NewsAdapter throws, mNewsAdapter stays null, the list gets no adapter, and
        // NewsUpdated events are then skipped.
        try {
            mNewsAdapter = new NewsAdapter(getActivity(), 0);
            mListView.setAdapter(mNewsAdapter);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        Button btnRequest = (Button) v.findViewById(R.id.btnRequestSong);
        btnRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click can arrive after detachment, when getActivity() is null. The framework
                // FragmentManager is used because RequestSongDialog extends
                // android.app.DialogFragment.
                if (getActivity() != null) {
                    RequestSongDialog dialog = new RequestSongDialog();
                    dialog.show(getActivity().getFragmentManager(), "RequestSongDialog");
                }
            }
        });

        mAdView = (AdView) v.findViewById(R.id.adView);
        // With ads off, no request is sent and the banner keeps the visibility set in the layout.
        if (AppMain.getInstance().isShouldShowAds()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    showAds();
                }
            });
        }

        return v;
    }

    public void onEvent(NewsUpdated evt) {
        // Null before onCreateView runs or when adapter creation failed.
        if (mNewsAdapter != null) {
            mNewsAdapter.refresh();
        }
    }

    public void onEvent(BuySuccessEvent evt) {
        try {
            hideAds();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showAds() {
        if (mAdView != null)
            mAdView.setVisibility(View.VISIBLE);
    }

    public void hideAds() {
        // GONE both hides the banner and frees its layout space.
        if (mAdView != null)
            mAdView.setVisibility(View.GONE);
    }
}

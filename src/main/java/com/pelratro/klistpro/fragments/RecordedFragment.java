/*
 * Lists recordings through a RecordedAdapter and, when ads are enabled, a 3D banner. A
 * RecordComplete event reloads the adapter's data, and a BuySuccessEvent hides the banner. The
 * fragment subscribes to the bus when constructed and unsubscribes in onDestroy.
 */
package com.pelratro.klistpro.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelratro.klistpro.AppMain;
import com.pelratro.klistpro.R;
import com.pelratro.klistpro.adapters.RecordedAdapter;
import com.pelratro.klistpro.events.BuySuccessEvent;
import com.pelratro.klistpro.events.RecordComplete;
import com.startapp.android.publish.banner.banner3d.Banner3D;

public class RecordedFragment extends Fragment {

    private Banner3D mAdView;

    public RecordedFragment() {
        super();
        // Registered in the constructor, so events can arrive before the view exists. onDestroy
        // unregisters.
        AppMain.getEventBus().register(this);
    }

    @Override
    public void onDestroy() {
        AppMain.getEventBus().unregister(this);
        super.onDestroy();
    }

    private ListView mListView;
    private RecordedAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_recorded, container, false);

        mListView = (ListView) v.findViewById(R.id.listView);

        mAdapter = new RecordedAdapter(getActivity(), 0);

        mListView.setAdapter(mAdapter);

        // mAdView stays null when ads are off, so showAds and hideAds do nothing.
        if (AppMain.getInstance().isShouldShowAds())
            mAdView = (Banner3D) v.findViewById(R.id.adView);

        return v;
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

    public void onEvent(RecordComplete evt) {
        // Reload the data before notifying so the list redraws with the new recording. Before
        // the view exists there is no list to reload.
        if (mAdapter != null) {
            mAdapter.reload();
            mAdapter.notifyDataSetChanged();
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

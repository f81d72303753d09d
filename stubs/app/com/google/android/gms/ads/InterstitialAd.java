// Stand-in for the Google Mobile Ads interstitial (com.google.android.gms.ads.InterstitialAd).
// Serves no ads: nothing loads and the listener is never called.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
    }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "Interstitial ad requested; no ad is served");
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}

// Stand-in for the Google Mobile Ads banner view (com.google.android.gms.ads.AdView). Serves no ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "Banner ad requested; no ad is served");
    }

    public void setAdListener(AdListener listener) {
        // No ad ever loads, so the listener is never called.
    }
}

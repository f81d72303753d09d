// Stand-in for the StartApp banner view (com.startapp.android.publish.banner.banner3d.Banner3D). Shows no ad.
package com.startapp.android.publish.banner.banner3d;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class Banner3D extends FrameLayout {

    public Banner3D(Context context) {
        super(context);
    }

    public Banner3D(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only sets visibility; StartApp's banner also loads an ad.
     */
    public void showBanner() {
        setVisibility(VISIBLE);
    }

    public void hideBanner() {
        setVisibility(GONE);
    }
}

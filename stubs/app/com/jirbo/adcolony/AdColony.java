// Stand-in for the AdColony SDK entry point (com.jirbo.adcolony.AdColony).
// No video ever becomes available, so the listeners are never called.
package com.jirbo.adcolony;

import android.app.Activity;

public class AdColony {

    public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
    }

    public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
    }

    public static void addV4VCListener(AdColonyV4VCListener listener) {
    }

    public static void resume(Activity activity) {
    }

    public static void pause() {
    }
}

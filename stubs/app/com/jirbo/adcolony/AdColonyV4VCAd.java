// Stand-in for the AdColony rewarded video ad (com.jirbo.adcolony.AdColonyV4VCAd). Never ready.
package com.jirbo.adcolony;

public class AdColonyV4VCAd {

    public AdColonyV4VCAd(String zoneId) {
    }

    public boolean isReady() {
        return false;
    }

    public void show() {
    }
}

// Stand-in for the AdColony availability callback (com.jirbo.adcolony.AdColonyAdAvailabilityListener).
package com.jirbo.adcolony;

public interface AdColonyAdAvailabilityListener {
    void onAdColonyAdAvailabilityChange(boolean available, String zoneId);
}

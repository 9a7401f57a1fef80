/*
 * Stand-in for AdColony's rewarded video ad: ready only in a zone that AdColony.configure named;
 * showing it plays through and rewards every listener.
 */
package com.jirbo.adcolony;

public class AdColonyV4VCAd {
    private final String mZoneId;

    public AdColonyV4VCAd(String zoneId) {
        mZoneId = zoneId;
    }

    public boolean isReady() {
        return AdColony.sZoneIds.contains(mZoneId);
    }

    public void show() {
        for (AdColonyV4VCListener listener : AdColony.sListeners) {
            listener.onAdColonyV4VCReward(new AdColonyV4VCReward(true));
        }
    }
}

/*
 * Stand-in for AdColony's reward: whether the video was watched to the end.
 */
package com.jirbo.adcolony;

public class AdColonyV4VCReward {
    private final boolean mSuccess;

    AdColonyV4VCReward(boolean success) {
        mSuccess = success;
    }

    public boolean success() {
        return mSuccess;
    }
}

/*
 * Stand-in for the Unity Ads SDK (an ad service, not rebuilt here): an ad can be shown once init
 * had a game id, and showing it runs the listener's callbacks as a video watched to the end would.
 */
package com.unity3d.ads.android;

import android.app.Activity;
import android.text.TextUtils;

public class UnityAds {
    private static String sGameId;
    private static IUnityAdsListener sListener;

    public static void init(Activity activity, String gameId, IUnityAdsListener listener) {
        sGameId = gameId;
        sListener = listener;
    }

    /** The ad screen is not shown here, so the hosting activity does not matter. */
    public static void changeActivity(Activity activity) {
    }

    public static boolean canShow() {
        return !TextUtils.isEmpty(sGameId);
    }

    public static boolean show() {
        if (!canShow()) {
            return false;
        }
        // Fired at once here; the real SDK plays video first.
        sListener.onShow();
        sListener.onVideoStarted();
        sListener.onVideoCompleted("", false);
        sListener.onHide();
        return true;
    }
}

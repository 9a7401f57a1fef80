/*
 * Stand-in for the Unity Ads SDK (an ad service, not rebuilt here): an ad can be shown once init
 * had a game id, and showing it runs the listener's callbacks as a video watched to the end would.
 */
package com.unity3d.ads.android;

import android.app.Activity;
import android.text.TextUtils;

public class UnityAds {
    private static Activity sActivity;
    private static String sGameId;
    private static IUnityAdsListener sListener;

    public static void init(Activity activity, String gameId, IUnityAdsListener listener) {
        sActivity = activity;
        sGameId = gameId;
        sListener = listener;
    }

    public static void changeActivity(Activity activity) {
        sActivity = activity;
    }

    public static boolean canShow() {
        return !TextUtils.isEmpty(sGameId);
    }

    public static boolean show() {
        if (!canShow()) {
            return false;
        }
        sListener.onShow();
        sListener.onVideoStarted();
        sListener.onVideoCompleted("", false);
        sListener.onHide();
        return true;
    }
}

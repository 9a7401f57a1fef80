/*
 * Stand-in for the AdColony SDK (an ad service, not rebuilt here): it keeps the zones that
 * configure named and the reward listeners, and plays no real video.
 */
package com.jirbo.adcolony;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AdColony {
    static final Set<String> sZoneIds = new HashSet<String>();
    static final List<AdColonyV4VCListener> sListeners = new ArrayList<AdColonyV4VCListener>();
    static String sClientOptions;

    /**
     * appId is ignored here; the real SDK needs it.
     */
    public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
        sClientOptions = clientOptions;
        sZoneIds.addAll(Arrays.asList(zoneIds));
    }

    public static void addV4VCListener(AdColonyV4VCListener listener) {
        sListeners.add(listener);
    }

    /** Nothing plays in the background here, so there is nothing to resume or pause. */
    public static void resume(Activity activity) {
    }

    public static void pause() {
    }
}

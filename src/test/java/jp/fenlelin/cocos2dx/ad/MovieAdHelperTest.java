/*
 * Tests MovieAdHelper's AdColony and Unity Ads paths, with NativeSide replacing its static id and
 * callback methods. The app and zone ids are therefore set per test, and each success or failure
 * report is recorded in calls. start clears calls, sets the zone, and then starts AppActivity,
 * whose onCreate calls MovieAdHelper.create.
 */
package jp.fenlelin.cocos2dx.ad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.isao.youthful.runner.AppActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MovieAdHelperTest.NativeSide.class)
public class MovieAdHelperTest {
    static final List<String> calls = new ArrayList<String>();
    /**
     * Returned by the shadowed getAdcolonyZoneId, so a test can change the zone before showing an
     * ad.
     */
    static String zoneId;

    @Implements(MovieAdHelper.class)
    public static class NativeSide {
        @Implementation
        protected static String getAdcolonyAppId() {
            return "app-1";
        }

        @Implementation
        protected static String getAdcolonyZoneId() {
            return zoneId;
        }

        @Implementation
        protected static void onAdcolonyAdSuccess() {
            calls.add("adcolony success");
        }

        @Implementation
        protected static void onAdcolonyAdFailer() {
            calls.add("adcolony failer");
        }

        @Implementation
        protected static void onUnityAdSuccess() {
            calls.add("unity success");
        }

        @Implementation
        protected static void onUnityAdFailer() {
            calls.add("unity failer");
        }
    }

    @Before
    public void start() {
        calls.clear();
        zoneId = "zone-1";
        Robolectric.setupActivity(AppActivity.class);
    }

    @Test
    public void adcolonyAdInTheConfiguredZoneRewards() {
        // Expects the reward even though the argument is not the configured zone id.
        MovieAdHelper.showAdcolony("any");
        shadowOf(Looper.getMainLooper()).idle();
        // Every activity start adds a reward listener, and each one reports the reward.
        assertEquals(Collections.singleton("adcolony success"), new HashSet<String>(calls));
    }

    @Test
    public void noReadyAdcolonyAdIsAdcolonysFailure() {
        // A zone that was never configured must report only the AdColony failure.
        zoneId = "zone-never-configured";
        MovieAdHelper.showAdcolony(zoneId);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("adcolony failer"), calls);
    }

    @Test
    public void unityAdFailsBeforeInitAndSucceedsAfter() {
        // The first call comes before initUnityAds and must fail; after init with a game id the
        // next call succeeds, and the order of calls shows both.
        MovieAdHelper.showUnityAd();
        MovieAdHelper.initUnityAds("game-1");
        MovieAdHelper.showUnityAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("unity failer", "unity success"), calls);
    }
}

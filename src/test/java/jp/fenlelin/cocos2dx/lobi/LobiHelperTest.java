/*
 * Tests LobiHelper's ranking calls on the Lobi SDK under Robolectric. NativeSide replaces the
 * three static methods that report back, so each report is logged in calls together with the
 * thread it ran on. Each test passes its own game id. The tests cover sign-up on the first init, a
 * posted score read back from the rankings, results delivered on the main looper's thread, nothing
 * sent while signed out, and opening the ranking screen.
 */
package jp.fenlelin.cocos2dx.lobi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.isao.youthful.runner.AppActivity;
import com.kayac.lobi.sdk.LobiCore;
import com.kayac.lobi.sdk.ranking.RankingActivity;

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
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LobiHelperTest.NativeSide.class)
public class LobiHelperTest {
    static final List<String> calls = new ArrayList<String>();
    /**
     * Threads the reports ran on; a single entry means every report came on the same thread.
     */
    static final Set<Thread> threads = new HashSet<Thread>();

    @Implements(LobiHelper.class)
    public static class NativeSide {
        @Implementation
        protected static void setTodayRankingJson(String ranking) {
            calls.add("today " + ranking);
            threads.add(Thread.currentThread());
        }

        @Implementation
        protected static void setTotalRankingJson(String ranking) {
            calls.add("total " + ranking);
            threads.add(Thread.currentThread());
        }

        @Implementation
        protected static void postNextRanking() {
            calls.add("next");
            threads.add(Thread.currentThread());
        }
    }

    private AppActivity activity;

    @Before
    public void start() {
        calls.clear();
        threads.clear();
        activity = Robolectric.setupActivity(AppActivity.class);
    }

    @Test
    public void firstInitSignsUpAndSendsNothing() {
        // A first init for a new game id signs up and reports no ranking.
        LobiHelper.initLobi("game-signup", "key", "runner");
        assertTrue(LobiCore.isSignedIn());
        assertEquals(Collections.emptyList(), calls);
    }

    @Test
    public void postedScoreIsTruncatedAndShowsInTheRankings() {
        LobiHelper.initLobi("game-post", "key", "runner");
        // Posts 12.9; the rankings read later show 12, so the score is truncated rather than
        // rounded to 13.
        LobiHelper.postRanking("stage1", 12.9);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("next"), calls);

        calls.clear();
        // A second init for the same game id must fetch the rankings: today's first, then the
        // total, each holding the posted score.
        LobiHelper.initLobi("game-post", "key", "runner");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, calls.size());
        // Passes the message itself as the failure text, so a failure shows the JSON.
        assertTrue(calls.get(0), calls.get(0).startsWith("today ") && calls.get(0).contains("\"stage1\"") && calls.get(0).contains("\"score\": 12,"));
        assertTrue(calls.get(1), calls.get(1).startsWith("total ") && calls.get(1).contains("\"score\": 12,"));
    }

    @Test
    public void resultsOfCallsFromAnotherThreadReachNativeCodeOnTheGlThread() throws InterruptedException {
        LobiHelper.initLobi("game-thread", "key", "runner");
        // Posts and fetches from a second thread, off the main looper.
        Thread sdk = new Thread(new Runnable() {
            @Override
            public void run() {
                LobiHelper.postRanking("stage1", 3);
                LobiHelper.asyncGetSelfRanking();
            }
        });
        sdk.start();
        sdk.join();
        // Runs the posted work; all three reports must then have come from the main looper's
        // thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, calls.size());
        assertEquals(Collections.singleton(Looper.getMainLooper().getThread()), threads);
    }

    @Test
    public void nothingIsSentWhenNotSignedIn() {
        // Sets up the SDK without initLobi, so the user is not signed in.
        LobiCore.setup(activity, "game-signed-out", "key");
        LobiHelper.postRanking("stage1", 5);
        LobiHelper.asyncGetSelfRanking();
        assertEquals(Collections.emptyList(), calls);
    }

    @Test
    public void showRankingStartsTheRankingScreen() {
        LobiHelper.initLobi("game-show", "key", "runner");
        LobiHelper.showRanking();
        // The started intent's component must name the SDK's ranking screen.
        assertEquals(RankingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}

/*
 * Exercises GAdNetworkView.dispAdNetwork, which places a WebView ad in a given LinearLayout, using
 * Robolectric's connectivity and WebView shadows. The tests check that a connected device shows
 * the layout and loads the URL, that going offline hides the layout unless that is turned off, and
 * that repeat calls reuse the WebView and reload only after certain load errors. They also check
 * that a link opens the browser only after a tap, and that onDestroy empties the layout.
 */
package jp.fenlelin.cocos2dx.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.isao.youthful.runner.AppActivity;
import com.isao.youthful.runner.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GAdNetworkViewTest {
    private static final String URL = "http://ad.test/banner";

    private AppActivity activity;
    private LinearLayout layout;
    private GAdNetworkView adView;

    @Before
    public void start() {
        activity = Robolectric.setupActivity(AppActivity.class);
        layout = new LinearLayout(activity);
        adView = new GAdNetworkView(activity);
    }

    @Test
    public void connectedDeviceLoadsTheAdIntoTheLayout() {
        // Starts hidden, to show that a successful call makes the layout visible.
        layout.setVisibility(View.GONE);
        adView.dispAdNetwork(activity, layout, URL);

        assertEquals(View.VISIBLE, layout.getVisibility());
        // The WebView sits inside an inflated child view and is found by its wvWeb id.
        assertSame(adView.getWebView(), layout.getChildAt(0).findViewById(R.id.wvWeb));
        assertEquals(URL, shadowOf(adView.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void noNetworkHidesTheLayoutUnlessSetNotTo() {
        // A null active network makes the device look offline.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        adView.dispAdNetwork(activity, layout, URL);
        // By default offline hides with INVISIBLE rather than GONE, so the layout keeps its space.
        assertEquals(View.INVISIBLE, layout.getVisibility());

        layout.setVisibility(View.VISIBLE);
        // With the flag off, going offline leaves the layout as it was and adds no ad view.
        adView.setNoNetworkGone(false);
        adView.dispAdNetwork(activity, layout, URL);
        assertEquals(View.VISIBLE, layout.getVisibility());
        assertEquals(0, layout.getChildCount());
    }

    @Test
    public void secondCallReusesTheViewAndReloadsOnlyAfterLookupOrConnectErrors() {
        adView.dispAdNetwork(activity, layout, URL);
        WebView web = adView.getWebView();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Paired arrays. No error gives no reload; ERROR_HOST_LOOKUP brings the count to 1;
        // ERROR_TIMEOUT leaves it at 1; ERROR_CONNECT brings it to 2. So only lookup and connect
        // errors make the next call reload.
        int[] errors = { 0, WebViewClient.ERROR_HOST_LOOKUP, WebViewClient.ERROR_TIMEOUT, WebViewClient.ERROR_CONNECT };
        int[] reloads = { 0, 1, 1, 2 };
        for (int i = 0; i < errors.length; i++) {
            if (errors[i] != 0) {
                client.onReceivedError(web, errors[i], "error", URL);
            }
            adView.dispAdNetwork(activity, layout, URL);
            // Each call keeps the same WebView and a single child, rather than inflating a new
            // one.
            assertSame(web, adView.getWebView());
            assertEquals(1, layout.getChildCount());
            assertEquals(reloads[i], shadowOf(web).getReloadInvocations());
        }
    }

    @Test
    public void onlyALoadAfterATapOpensTheBrowser() {
        adView.dispAdNetwork(activity, layout, URL);
        WebView web = adView.getWebView();
        WebViewClient client = shadowOf(web).getWebViewClient();

        // Before any touch, the load is left to the WebView and no activity starts.
        assertFalse(client.shouldOverrideUrlLoading(web, "app://x"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // An ACTION_UP counts as the tap that lets the next load open the browser.
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(client.shouldOverrideUrlLoading(web, "app://x"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://x", browser.getDataString());
    }

    @Test
    public void onDestroyEmptiesTheLayout() {
        adView.dispAdNetwork(activity, layout, URL);
        WebView web = adView.getWebView();
        adView.onDestroy(layout);

        assertEquals(0, layout.getChildCount());
        // The WebView is destroyed as well as removed.
        assertTrue(shadowOf(web).wasDestroyCalled());
    }
}

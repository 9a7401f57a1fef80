/*
 * Checks that starting AppActivity under Robolectric leaves its helpers wired to it:
 * Cocos2dxActivity's context is the activity, AdColony holds the expected client options, and
 * BillingHelper's weak reference points at the activity.
 */
package com.isao.youthful.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.jirbo.adcolony.AdColony;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;

import jp.mivivia.billing.cocos2dx.BillingHelper;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void startSetsGoingTheHelpers() {
        AppActivity activity = Robolectric.setupActivity(AppActivity.class);

        assertSame(activity, Cocos2dxActivity.getContext());
        // Reads the private static field by reflection, so renaming that field breaks this test.
        assertEquals("version:1.0,store:google", ReflectionHelpers.getStaticField(AdColony.class, "sClientOptions"));
        WeakReference<?> billingActivity = ReflectionHelpers.getStaticField(BillingHelper.class, "sActivity");
        // A weak reference, so the helper does not keep a finished activity alive.
        assertSame(activity, billingActivity.get());
    }
}

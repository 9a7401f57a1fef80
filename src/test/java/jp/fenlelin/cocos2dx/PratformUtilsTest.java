/*
 * Tests PratformUtils' static calls with an AppActivity started before each test, which the URL
 * test relies on to read the intent that was launched.
 */
package jp.fenlelin.cocos2dx;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.isao.youthful.runner.AppActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PratformUtilsTest {
    private AppActivity activity;

    @Before
    public void start() {
        activity = Robolectric.setupActivity(AppActivity.class);
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void dpToPixelsTruncatesTheFraction() {
        // At hdpi the density is 1.5, so 15 dp is 22.5 pixels; the expected 22 shows that the
        // fraction is cut off, not rounded.
        assertEquals(22, PratformUtils.getDimensionPixelSize(15));
    }

    @Test
    public void openURLStartsTheViewer() {
        PratformUtils.openURL("http://example.com/page");

        // Robolectric records the started intent instead of opening a viewer.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://example.com/page", started.getDataString());
    }

    @Test
    public void packageNameIsTheApps() {
        // Expects the application's package name, not the Java package of PratformUtils.
        assertEquals("com.isao.youthful.runner", PratformUtils.getPackageName());
    }
}

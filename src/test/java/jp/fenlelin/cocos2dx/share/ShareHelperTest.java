/*
 * Checks ShareHelper's chooser dialog and its direct shares through shareTwitter, shareFacebook
 * and shareLine under Robolectric. Share targets and installed packages are fed into the package
 * manager's shadow. The activity and dialog shadows let a test click list items and read back the
 * intents that were started. ShareHelper's native callback onClickShareApp is replaced by
 * NativeSide, which appends "shared" to the static calls list, so each test can check when and how
 * often the helper reports back. start clears that list and builds a fresh AppActivity.
 */
package jp.fenlelin.cocos2dx.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.isao.youthful.runner.AppActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShareHelperTest.NativeSide.class)
public class ShareHelperTest {
    /**
     * Static because the shadow method is static and cannot reach the test instance; start clears
     * it so no test sees another's calls.
     */
    static final List<String> calls = new ArrayList<String>();

    @Implements(ShareHelper.class)
    public static class NativeSide {
        @Implementation
        protected static void onClickShareApp() {
            calls.add("shared");
        }
    }

    private AppActivity activity;
    private ShadowPackageManager packages;

    @Before
    public void start() {
        calls.clear();
        activity = Robolectric.setupActivity(AppActivity.class);
        packages = shadowOf(activity.getPackageManager());
    }

    /** An app that takes text and image shares. */
    private ResolveInfo addShareApp(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.nonLocalizedLabel = packageName + " label";
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".ShareActivity";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        // Registered only for an ACTION_SEND intent of type image/png, so only queries matching
        // that intent find this app; the ResolveInfo is returned so a test can register it for
        // another intent too.
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/png"), info);
        return info;
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        packages.installPackage(info);
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void chooserListsTwitterFirstAndSharesTheTappedApp() {
        // Registered in an order unlike the expected one below, which puts com.twitter.android,
        // then jp.r246.twicca, ahead of the rest, with com.alpha.app before com.zeta.app.
        for (String app : new String[] { "com.zeta.app", "jp.r246.twicca", "com.alpha.app", "com.twitter.android" }) {
            addShareApp(app);
        }
        ShareHelper.showShareApps("hello", "icon.png");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("共有するアプリを選択", shadowOf(dialog).getTitle());
        ListAdapter adapter = dialog.getListView().getAdapter();
        List<String> order = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            order.add(((ResolveInfo) adapter.getItem(i)).activityInfo.packageName);
        }
        assertEquals(Arrays.asList("com.twitter.android", "jp.r246.twicca", "com.alpha.app", "com.zeta.app"), order);
        // The row view shows each app's label in the view with id com.kayac.lobi.sdk.R.id.title,
        // here the nonLocalizedLabel set by addShareApp.
        TextView title = adapter.getView(2, null, dialog.getListView()).findViewById(com.kayac.lobi.sdk.R.id.title);
        assertEquals("com.alpha.app label", title.getText().toString());

        // Tapping row 2 must start a send intent aimed at that row's package, carrying the text as
        // EXTRA_TEXT and an image/png stream.
        shadowOf(dialog).clickOnItem(2);
        Intent shared = nextStarted();
        assertEquals("com.alpha.app", shared.getComponent().getPackageName());
        assertEquals("hello", shared.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("image/png", shared.getType());
        File image = new File(((Uri) shared.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The stream points at a file on disk, which the test expects to hold 82 bytes after
        // sharing icon.png.
        assertEquals(82, image.length());

        // The callback comes 700 ms after the tap: idling 699 ms leaves calls empty, and one more
        // millisecond runs it exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(699));
        assertEquals(0, calls.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Arrays.asList("shared"), calls);
    }

    @Test
    public void cancellingTheChooserAlsoCallsBack() {
        ShareHelper.showShareApps("hello", null);
        // Cancelling the dialog, here opened with a null image name, is expected to report back as
        // well, once the main looper has run.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("shared"), calls);
    }

    @Test
    public void facebookAndLineGoToTheInstalledAppOrElseTheChooser() {
        install("com.facebook.katana");
        // With the package installed the share starts at once and the callback runs without idling
        // the looper; an empty image name gives a text/plain intent with no stream.
        ShareHelper.shareFacebook("hello", "");

        assertEquals(Arrays.asList("shared"), calls);
        Intent shared = nextStarted();
        assertEquals("com.facebook.katana", shared.getPackage());
        assertEquals("text/plain", shared.getType());
        assertNull(shared.getParcelableExtra(Intent.EXTRA_STREAM));

        // No package is installed for this share, so no activity starts and the chooser dialog is
        // shown instead.
        ShareHelper.shareLine("hello", "icon.png");
        assertNull(nextStarted());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void shareTwitterStartsTheTwitterAppOrElseItsMarketPage() {
        // The text is the message and the URL joined by one space; the package is not installed,
        // yet the start succeeds because Robolectric does not check that an activity resolves
        // until checkActivities is turned on.
        ShareHelper.shareTwitter("msg", "http://x.co", "");
        Intent shared = nextStarted();
        assertEquals("com.twitter.android", shared.getPackage());
        assertEquals("msg http://x.co", shared.getStringExtra(Intent.EXTRA_TEXT));

        // From here an unresolved startActivity throws, so the first intent fails and the helper
        // opens the market page instead; registering the market intent against a vending app lets
        // that start succeed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.twitter.android"));
        packages.addResolveInfoForIntent(market, addShareApp("com.android.vending"));
        ShareHelper.shareTwitter("msg", "http://x.co", "icon.png");
        assertEquals(market.getData(), nextStarted().getData());
        // Each of the two shareTwitter calls reports back once, whichever intent it ended up
        // starting.
        assertEquals(Arrays.asList("shared", "shared"), calls);
    }
}

/*
 * Checks that NotificationHelper.setNotification schedules an RTC_WAKEUP alarm 60 seconds ahead.
 * It also checks that, once the alarm fires, a notification is posted under the given id with the
 * message, a fixed title and a large icon. The icon comes from the named asset or, for an empty
 * name, from the app icon. Each test starts AppActivity through Robolectric; setAndFire sends the
 * alarm's PendingIntent and idles the main looper so the broadcast is handled before the
 * notification manager's shadow is read. A boot broadcast and a missing icon asset are expected to
 * post nothing.
 */
package jp.fenlelin.cocos2dx.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.isao.youthful.runner.AppActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {
    private AppActivity activity;
    private NotificationManager notifications;

    @Before
    public void start() {
        activity = Robolectric.setupActivity(AppActivity.class);
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Sets the notification, checks its alarm and fires it; returns the alarm's action. */
    private String setAndFire(String message, int id, String largeIconName) throws Exception {
        // Read before scheduling so the trigger time can be compared with it: the delay argument
        // 60 must land exactly 60000 ms later, so it is a count of seconds.
        long now = ShadowSystem.currentTimeMillis();
        NotificationHelper.setNotification(message, 60, id, largeIconName);
        ScheduledAlarm alarm = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() - now == 60000);
        // send() only queues the broadcast; idling the main looper runs the receiver, so the
        // notification exists before the callers assert on it.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The action tells which kind of notification the helper scheduled for this call; each
        // test compares it with a NotificationHelper constant.
        return shadowOf(alarm.operation).getSavedIntent().getAction();
    }

    private static int largeIconWidth(Notification notification) {
        // getLargeIcon gives an Icon whose bitmap getter is hidden, so it is reached through
        // reflection to measure the width.
        Bitmap bitmap = ReflectionHelpers.callInstanceMethod(notification.getLargeIcon(), "getBitmap");
        return bitmap.getWidth();
    }

    @Test
    public void firedAlarmPostsTheMessageWithTheAssetIcon() throws Exception {
        assertEquals(NotificationHelper.SHOW_NOTIFICATION_3DAY_AWAY, setAndFire("msg", 1, "icon.png"));

        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals("msg", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Youthful Runner", notification.extras.getString(Notification.EXTRA_TITLE));
        // A width of 16 is what the test expects from the icon.png asset, against 48 for the app
        // icon in the next test.
        assertEquals(16, largeIconWidth(notification));
    }

    @Test
    public void sevenDayNotificationWithNoIconNameUsesTheAppIcon() throws Exception {
        assertEquals(NotificationHelper.SHOW_NOTIFICATION_7DAY_AWAY, setAndFire("week", 2, ""));

        // An empty icon name falls back to the app icon, 48 wide; id 1 stays empty because
        // notifications are looked up by the id passed in.
        assertEquals(48, largeIconWidth(shadowOf(notifications).getNotification(2)));
        assertNull(shadowOf(notifications).getNotification(1));
    }

    @Test
    public void bootAndAMissingIconAssetPostNothing() throws Exception {
        // The boot broadcast is handled first; neither it nor the fired alarm with an unknown
        // asset may post anything, so the count stays 0.
        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        setAndFire("msg", 1, "no-such-icon.png");

        assertEquals(0, shadowOf(notifications).size());
    }
}

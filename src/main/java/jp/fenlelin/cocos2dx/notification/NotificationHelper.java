/*
 * Schedules a local notification by setting a one-shot alarm that, when due, broadcasts an intent
 * carrying the message, icon names and id. The intent action is chosen from id, and the receiver
 * that shows the notification reads the same EXTRA_ keys defined here.
 */
package jp.fenlelin.cocos2dx.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.cocos2dx.lib.Cocos2dxActivity;

public class NotificationHelper {
    public static final String SHOW_NOTIFICATION_3DAY_AWAY = "jp.fenlelin.cocos2dx.SHOW_NOTIFICATION_3DAY_AWAY";
    public static final String SHOW_NOTIFICATION_7DAY_AWAY = "jp.fenlelin.cocos2dx.SHOW_NOTIFICATION_7DAY_AWAY";
    public static final String EXTRA_SMALL_ICON_NAME = "extra_small_icon_name";
    public static final String EXTRA_LARGE_ICON_NAME = "extra_large_icon_name";
    public static final String EXTRA_MESSAGE = "extra_message";
    public static final String EXTRA_NOTIFICATION_ID = "extra_notification_id";

    /**
     * Empty icon names make the receiver fall back to the app icon.
     */
    public static void setNotification(String message, int time, int id) {
        setNotification(message, time, id, "", "");
    }

    public static void setNotification(String message, int time, int id, String largeIconName) {
        setNotification(message, time, id, largeIconName, "");
    }

    public static void setNotification(String message, int time, int id, String largeIconName, String smallIconName) {
        Cocos2dxActivity activity = (Cocos2dxActivity)Cocos2dxActivity.getContext();

        Intent intent = null;
        // Only ids 1 and 2 map to an action; each has its own action, so the two alarms do not
        // replace each other.
        if (id == 1) {
            intent = new Intent(SHOW_NOTIFICATION_3DAY_AWAY);
        } else if (id == 2) {
            intent = new Intent(SHOW_NOTIFICATION_7DAY_AWAY);
        }

        intent.putExtra(EXTRA_LARGE_ICON_NAME, largeIconName);
        intent.putExtra(EXTRA_SMALL_ICON_NAME, smallIconName);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_NOTIFICATION_ID, id);
        // FLAG_CANCEL_CURRENT with request code 0 replaces an earlier pending alarm with the same
        // action, so setting id 1 twice keeps only the later alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarm = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        // time is in seconds from now
        long atMill = System.currentTimeMillis() + time * 1000L;
        // RTC_WAKEUP counts in wall-clock time and wakes the device when due.
        alarm.set(AlarmManager.RTC_WAKEUP, atMill, pendingIntent);
    }
}

/*
 * Receives broadcasts and turns the actions scheduled by NotificationHelper into a status-bar
 * notification; boot and package-replaced broadcasts are accepted and ignored. The notification
 * opens the app's launch activity, takes its title from the app label, and uses an asset image or
 * the app icon as the large icon. Any exception while building it is caught, so a failure shows
 * nothing.
 */
package jp.fenlelin.cocos2dx.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.isao.youthful.runner.R;

import java.io.BufferedInputStream;
import java.io.IOException;

import jp.fenlelin.cocos2dx.notification.NotificationHelper;

public class Cocos2dxReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // action may be null; every check below is written as constant.equals(action), so null
        // matches none of them.
        final String action = intent.getAction();
        if (isBootCompleted(action)) {
            // nothing to do on boot
        } else if (isMyPackageReplaced(action)) {
            // nothing to do on package replacement
        } else if (isShowNotification(action)) {
            showNotification(context, intent);
        }
    }

    private void showNotification(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), 0);

            Intent bootIntent = pm.getLaunchIntentForPackage(context.getPackageName());
            // NEW_TASK is required to start an activity from a receiver's context, which is not an
            // activity.
            bootIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
            // PendingIntent whose extras are updated.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, bootIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            builder.setTicker(intent.getStringExtra(NotificationHelper.EXTRA_MESSAGE));
            builder.setColor(Color.parseColor("#4da3b2"));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.mipmap.ic_launcher);
            } else {
                builder.setSmallIcon(R.mipmap.ic_launcher);
            }

            // 大きいアイコンをロード
            final String largefileName = intent.getStringExtra(NotificationHelper.EXTRA_LARGE_ICON_NAME);
            // The extra is empty when the caller gave no large icon name, and the app icon is used
            // instead; that fallback casts the icon to BitmapDrawable, and any other drawable type
            // throws into the catch below.
            if (!largefileName.isEmpty()) {
                Bitmap bmpIcon = loadBitmapAsset(largefileName, context);
                builder.setLargeIcon(bmpIcon);
            } else {
                builder.setLargeIcon(((BitmapDrawable)(appInfo.loadIcon(pm))).getBitmap());
            }

            builder.setDefaults(Notification.DEFAULT_LIGHTS);
            builder.setContentTitle(appInfo.loadLabel(pm).toString());
            builder.setContentText(intent.getStringExtra(NotificationHelper.EXTRA_MESSAGE));
            builder.setWhen(System.currentTimeMillis());
            builder.setAutoCancel(true);
            // The pattern waits 200 ms, vibrates 200 ms, then pauses 200 ms.
            builder.setVibrate(new long[] { 200, 200, 200 });

            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The id from NotificationHelper is the notification id, so a later notification with
            // the same id replaces the one shown; a missing extra gives 0.
            manager.notify(intent.getIntExtra(NotificationHelper.EXTRA_NOTIFICATION_ID, 0), builder.build());
        } catch (Exception e) {
            // 通知エラー
        }
    }

    /**
     * 通知の表示か否かを確認する
     */
    private boolean isShowNotification(final String action) {
        return NotificationHelper.SHOW_NOTIFICATION_3DAY_AWAY.equals(action) || NotificationHelper.SHOW_NOTIFICATION_7DAY_AWAY.equals(action);
    }

    /**
     * ブートが完了したか否かを確認する
     */
    private boolean isBootCompleted(final String action) {
        return Intent.ACTION_BOOT_COMPLETED.equals(action);
    }

    /**
     * アプリケーションが更新されたか否かを確認する
     */
    private boolean isMyPackageReplaced(final String action) {
        return Intent.ACTION_MY_PACKAGE_REPLACED.equals(action);
    }

    /**
     * A missing asset throws IOException to the caller, and decodeStream returns null for data it
     * cannot decode. Closing is attempted in finally, with any error from it ignored.
     */
    private Bitmap loadBitmapAsset(String fileName, Context context) throws IOException {
        AssetManager assetManager = context.getAssets();

        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(assetManager.open(fileName));
            return BitmapFactory.decodeStream(bis);
        } finally {
            try { bis.close(); } catch (Exception e) {}
        }
    }
}

/*
 * Builds a dialog listing every activity that can handle a given share intent, with two preferred
 * packages first and the rest ordered by package name. Picking a row starts that activity with a
 * copy of the intent aimed at its component, then tells the Listener after 700 ms; cancelling
 * tells it at once. The adapter both renders rows and turns a row position back into the intent to
 * launch.
 */
package jp.fenlelin.cocos2dx.share;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.isao.youthful.runner.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ShareAppListDialog {

    /**
     * The two ways the dialog ends; create accepts a null listener, in which case neither is
     * called.
     */
    public interface Listener {
        public abstract void onCancel();
        public abstract void onClick();
    }

    /**
     * not instantiate
     */
    private ShareAppListDialog() {

    }

    public static AlertDialog create(final Context context, final Intent intent, final Listener listener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.igry_share_title));
        // The click handler recovers the adapter from the dialog's list view instead of keeping
        // its own reference.
        builder.setAdapter(new AppListAdapter(context, intent), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final AlertDialog d = (AlertDialog)dialog;
                final AppListAdapter adapter = (AppListAdapter)d.getListView().getAdapter();
                final Intent intent = adapter.createIntentFromPosition(which);
                context.startActivity(intent);

                // 共有完了の通知は0.7秒遅延させる
                final Handler handle = new Handler();
                // The Handler binds to the looper of the thread running this click handler, the UI
                // thread, so onClick runs there 700 ms after the activity is started.
                handle.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onClick();
                        }
                    }
                }, 700);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });

        return builder.create();
    }

    public static class AppListAdapter extends ArrayAdapter<ResolveInfo> {

        private final Intent intent;
        private final PackageManager pm;

        /**
         * Queries the package manager once, at construction, so apps installed later do not appear
         * until a new adapter is made. Rows use the app_info layout, and the text view id passed
         * to the superclass is the SDK's title id.
         */
        public AppListAdapter(final Context context, final Intent intent) {
            super(context, R.layout.app_info, com.kayac.lobi.sdk.R.id.title);
            this.intent = intent;
            this.pm = context.getPackageManager();

            final List<ResolveInfo> activities = pm.queryIntentActivities(this.intent, 0);
            // Equal package names tie; the first preferred package sorts before all others, the
            // second preferred one before all the rest, and the remainder follow String.compareTo,
            // which is case-sensitive. For example, B.x sorts before a.x because uppercase letters
            // have lower codes. The preferred checks ignore case, but the tie check does not.
            Collections.sort(activities, new Comparator<ResolveInfo>() {
                @Override
                public int compare(final ResolveInfo lhs, final ResolveInfo rhs) {
                    final String lPackageName = lhs.activityInfo.packageName;
                    final String rPackageName = rhs.activityInfo.packageName;
                    if (lPackageName.equals(rPackageName)) {
                        return 0;
                    }
                    // Twitterは最前列へ
                    if (lPackageName.equalsIgnoreCase("com.twitter.android")) {
                        return -1;
                    } else if (rPackageName.equalsIgnoreCase("com.twitter.android")) {
                        return 1;
                    }
                    // TwiccaはTwitterの次へ
                    if (lPackageName.equalsIgnoreCase("jp.r246.twicca")) {
                        return -1;
                    } else if (rPackageName.equalsIgnoreCase("jp.r246.twicca")) {
                        return 1;
                    }
                    return lPackageName.compareTo(rPackageName);
                }
            });

            for (final ResolveInfo resolveInfo : activities) {
                add(resolveInfo);
            }

        }

        /**
         * super.getView inflates or reuses the row and fills the title with the item's toString;
         * this method then overwrites it with the app label and sets the icon. The Holder tag
         * saves repeating the two view lookups for a reused row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View view = super.getView(position, convertView, parent);
            Holder holder = (Holder)view.getTag();
            if (holder == null) {
                holder = new Holder(view);
                view.setTag(holder);
            }

            final ResolveInfo info = getItem(position);
            holder.icon.setImageDrawable(info.loadIcon(pm));
            holder.title.setText(info.loadLabel(pm));

            return view;
        }

        public Intent createIntentFromPosition(int position) {
            final ResolveInfo resolveInfo = getItem(position);
            return createIntentFromResolveInfo(resolveInfo);
        }

        /**
         * Copies the base intent, keeping its action, type, flags and extras, and pins it to one
         * activity by component so the system does not ask again which app to use.
         */
        public Intent createIntentFromResolveInfo(ResolveInfo resolveInfo) {
            if (resolveInfo == null) {
                return null;
            }

            final Intent intent = new Intent(this.intent);
            intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
            return intent;
        }

        /**
         * Holds the icon and title views found once per inflated row.
         */
        public static class Holder {
            public final ImageView icon;
            public final TextView title;

            public Holder(View root) {
                icon = (ImageView) root.findViewById(com.kayac.lobi.sdk.R.id.icon);
                title = (TextView) root.findViewById(com.kayac.lobi.sdk.R.id.title);
            }

        }
    }
}

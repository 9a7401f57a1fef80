/*
 * Shares text with an optional image from assets through other apps, called from native code. A
 * named image is first copied to the root of external storage and its file URI attached with type
 * image/png; without one, the intent is text/plain. The single-app entry points either target one
 * installed package directly or fall back to the chooser dialog from ShareAppListDialog. Every
 * path calls native onClickShareApp, either as the share starts or when the dialog closes. Dialog
 * and activity launches from the share entry points are posted to the activity's UI thread.
 */
package jp.fenlelin.cocos2dx.share;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.cocos2dx.lib.Cocos2dxActivity;

public class ShareHelper {
    /**
     * The image is copied on the calling thread before posting. The Runnable targets the single
     * package set below; when it is missing, it opens the store app's page for that package, and
     * when no store app is available either, the store's web page.
     */
    public static void shareTwitter(String message, String url, String imageName) {
        Cocos2dxActivity cocos2dActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
        final File file = saveImageFromAsset(imageName);

        cocos2dActivity.runOnUiThread(new Runnable() {
            public void run() {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Message and url are joined by one space, so "Score 10" and url give "Score 10
                // url".
                shareIntent.putExtra(Intent.EXTRA_TEXT, message + " " + url);
                shareIntent.setPackage("com.twitter.android");

                if (file != null) {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                    shareIntent.setType("image/png");
                } else {
                    shareIntent.setType("text/plain");
                }

                // Runs on the UI thread here, not the GL thread, and before the share activity
                // starts.
                onClickShareApp();
                try {
                    cocos2dActivity.startActivity(shareIntent);
                } catch (ActivityNotFoundException e) {
                    try {
                        cocos2dActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.twitter.android")));
                    } catch (ActivityNotFoundException anfe) {
                        cocos2dActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.twitter.android")));
                    }
                }
            }
        });
    }

    /**
     * Implemented in native code.
     */
    public native static void onClickShareApp();

    /**
     * Unlike the three-argument form, this one targets no app and always opens the chooser dialog.
     */
    public static void shareTwitter(String strText, String strFileName) {
        showShareApps(strText, strFileName);
    }

    /**
     * Falls back to the chooser when the package is not installed.
     */
    public static void shareFacebook(String strText, String strFileName) {
        String strPackageName = "com.facebook.katana";
        if(isInstall(strPackageName)) {
            startShareActivity(strPackageName, strText, strFileName);
        } else {
            showShareApps(strText, strFileName);
        }
    }

    public static void shareLine(String strText, String strFileName) {
        String strPackageName = "jp.naver.line.android";
        if(isInstall(strPackageName)) {
            startShareActivity(strPackageName, strText, strFileName);
        }else{
            showShareApps(strText, strFileName);
        }
    }

    /**
     * getIntentShareApp, and so the asset copy, runs on the UI thread inside the Runnable. Both
     * listener outcomes call onClickShareApp, so native code hears that the flow ended whether a
     * row was picked or the dialog cancelled.
     */
    public static void showShareApps(String strText, String strFileName) {
        Cocos2dxActivity activity = (Cocos2dxActivity)Cocos2dxActivity.getContext();

         activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog =
                        ShareAppListDialog.create(activity, getIntentShareApp(strText, strFileName),
                        new ShareAppListDialog.Listener() {
                            @Override
                            public void onClick() {
                                onClickShareApp();
                            }

                            @Override
                            public void onCancel() {
                                onClickShareApp();
                            }
                        }
                );

                dialog.show();
            }
        });
    }

    /**
     * The package counts as installed when getPackageInfo finds it; NameNotFoundException means it
     * is absent.
     */
    private static boolean isInstall(String strPackageName) {
        boolean appInstalled = false;
        Cocos2dxActivity activity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
        PackageManager pm = activity.getPackageManager();

        try {
            pm.getPackageInfo(strPackageName, PackageManager.GET_ACTIVITIES);
            appInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            appInstalled = false;
        }

        return appInstalled;
    }

    private static void startShareActivity(String strPackName, String strText, String strFileName) {
        Cocos2dxActivity activity = (Cocos2dxActivity)Cocos2dxActivity.getContext();

        Intent intent = getIntentShareApp(strText, strFileName);
        // setPackage limits which activities can receive the intent to those in that package.
        intent.setPackage(strPackName);
        // Called on the caller's thread, before the activity starts.
        onClickShareApp();
        activity.startActivity(intent);
    }

    private static Intent getIntentShareApp(String strText, String strFileName) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_TEXT, strText);

        // The copied file decides: no file, as for an empty name or a failed copy, selects the text-only path.
        final File file = saveImageFromAsset(strFileName);
        if (file != null) {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            intent.setType("image/png");
        } else {
            intent.setType("text/plain");
        }

        return intent;
    }

    // Copies an asset to external storage so it can be shared
    private static File saveImageFromAsset(String imageName) {
        // Returns null for an empty name or any copy failure, which callers treat as text-only.
        // The destination keeps only the last path part, so "img/share.png" is read from that
        // asset path and written as share.png in the external storage root.
        File dstFile =null;
        if (TextUtils.isEmpty(imageName)) {
            // nothing to copy
        } else {
            File srcFile = new File(imageName);
            File extDir = Environment.getExternalStorageDirectory();
            dstFile = new File(extDir.getPath(), srcFile.getName());

            Cocos2dxActivity cocos2dActivity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
            BufferedInputStream inStr = null;
            OutputStream outputStream = null;

            try {
                // FileOutputStream truncates an existing file, so an earlier copy with the same
                // name is overwritten.
                if (!dstFile.exists()) {
                    dstFile.createNewFile();
                }
                inStr = new BufferedInputStream(cocos2dActivity.getAssets().open(imageName));
                outputStream = new FileOutputStream(dstFile);

                // Copies in 4096-byte chunks, writing only the n bytes read each pass, so the
                // final partial chunk is not padded.
                final int DEFAULT_BUFFER_SIZE = 1024 * 4;
                byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
                int n = 0;
                while (-1 != (n = inStr.read(buffer))) {
                    outputStream.write(buffer, 0, n);
                }
            } catch (FileNotFoundException e) {
                // A missing asset or an unwritable destination ends here; returning null makes
                // callers share text only.
                e.printStackTrace();
                dstFile = null;
            } catch (IOException e) {
                e.printStackTrace();
                dstFile = null;
            } finally {
                try {
                    if (inStr != null) {
                        inStr.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return dstFile;
    }
}

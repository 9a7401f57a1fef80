/*
 * Static helpers for the running Cocos2dx activity: converting dp to pixels, opening a URL in an
 * external viewer and reading the package name, plus two native methods that pause and resume
 * background music.
 */
package jp.fenlelin.cocos2dx;

import android.content.Intent;
import android.net.Uri;

import com.isao.youthful.runner.AppActivity;

import org.cocos2dx.lib.Cocos2dxActivity;

public class PratformUtils {
	public static int  getDimensionPixelSize(int dpsize){
		Cocos2dxActivity cocos2dActivity =(Cocos2dxActivity) Cocos2dxActivity.getContext();
		// The product of dp and screen density is truncated, so 50 dp at density 1.5 gives 75 and
		// at 2.625 gives 131.
		return (int) (dpsize*cocos2dActivity.getApplicationContext().getResources().getDisplayMetrics().density);
	}
	
	public static void openURL(String url){
		AppActivity activity = (AppActivity) Cocos2dxActivity.getContext();
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		activity.startActivity(browserIntent);
	}
	
	public static String getPackageName(){
		AppActivity activity = (AppActivity) Cocos2dxActivity.getContext();
		return activity.getPackageName();
	}
	
	public static native void  pauseBGM ();
	
	public static native void resumeBGM();
}

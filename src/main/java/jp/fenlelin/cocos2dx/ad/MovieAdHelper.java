/*
 * Connects native game code to the AdColony and Unity Ads video SDKs. IDs come from native
 * getters, and each ad's result is reported back through native success or failure methods. Those
 * callbacks are always posted to the Cocos2d-x GL thread, not run on the SDK's or UI thread.
 * create configures AdColony and registers its reward listener, and initUnityAds registers the
 * Unity Ads listener. The activity lifecycle hooks forward resume and pause to the SDKs, and the
 * show methods report failure at once when no ad is ready.
 */
package jp.fenlelin.cocos2dx.ad;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;
import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;

import org.cocos2dx.lib.Cocos2dxActivity;

public class MovieAdHelper {

	// =========================================================================
	// Nativeから取得する定数
	// =========================================================================
	public native static String getChartBoostAppId();
	public native static String getChartBoostAppSignature();

	public native static String getAdcolonyAppId();
	public native static String getAdcolonyZoneId();

	public native static void onChartBoostAdSuccess();
	public native static void onChartBoostAdFailer();
	public native static void onAdcolonyAdSuccess();
	public native static void onAdcolonyAdFailer();
	public native static void onUnityAdSuccess();
	public native static void onUnityAdFailer();

	
	/**
	 * Every native callback goes through here, so it runs on the GL thread used by the native game
	 * code instead of the thread an SDK callback arrives on.
	 */
	private static void runOnGlThread(Runnable run ){
        // Cocos2dxActivityのインスタンスを取得
        Cocos2dxActivity activity = (Cocos2dxActivity)(Cocos2dxActivity.getContext());
		activity.runOnGLThread(run);
	}

	
	/**
	 * AdColony初期化
	 */
	public static void create(Activity activity) {

		// rewardListener生成
		AdColonyV4VCListener listener_v4vc = new AdColonyV4VCListener(){
			@Override
			public void onAdColonyV4VCReward(AdColonyV4VCReward reward) {
				// A successful reward maps to onAdcolonyAdSuccess and anything else maps to
				// onAdcolonyAdFailer, so each reward event produces exactly one native callback.
				if( reward.success() ){
					runOnGlThread( new Runnable() {
					    @Override
					    public void run() {  
					    	onAdcolonyAdSuccess();
					    }
					}

					);
				}else{
					runOnGlThread( new Runnable() {
					    @Override
					    public void run() {  
					    	onAdcolonyAdFailer();
					    }
					}
					);
				}
			}
		};

		// AdColonyの初期化処理
		getAdcolonyAppId();
		getAdcolonyZoneId();
		// The options string carries the app version. For example, versionName 1.2 gives
		// "version:1.2,store:google".
		String client_options = String.format("version:%s,store:google", getVersionName(activity) );
		AdColony.configure(activity, client_options, getAdcolonyAppId(), getAdcolonyZoneId());
		
		// リスナー登録
		AdColony.addV4VCListener(listener_v4vc);		
	}



	/**
	 * アプリバージョン取得
	 */
	public static String getVersionName(Context context) {
	    // Returns an empty string if the package lookup fails instead of throwing.
	    PackageManager pm = context.getPackageManager();
	    String versionName = "";
	    try {
	        PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
	        versionName = packageInfo.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	        // Should never happen
	    }
	    return versionName;
	}
	
	/**
	 * start
	 */
	public static void onStart(Activity activity) {
	}

	/**
	 * activity Resume.
	 */
	public static void onResume(Activity activity) {
		
		// resume VideoAdListener
		UnityAds.changeActivity(activity);
		
		// Unity Ads is pointed at the resumed activity and AdColony is resumed, which pairs with
		// AdColony.pause in onPause.
		AdColony.resume(activity);
		
	}

	/**
	 * activity Pause.
	 */
	public static void onPause( Activity activity) {
		AdColony.pause();
	}

	public static void onStop(Activity activity) {
	}

	public static void onDestroy(Activity activity) {

	}

	/**
	 * on back pressed.
	 */
	public static boolean onBackPressed() {
		// Always returns true, whatever the ad state.
		return true;
	}

  
	/**
	 * UnityAds Initialize.
	 * @param gameId UnityAds Game ID
	 */
	public static void initUnityAds(String gameId) {
    	final Cocos2dxActivity csActivity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
		class UnityAdListener implements IUnityAdsListener 
		{
			@Override
			public void onFetchCompleted() {}
			@Override
			public void onFetchFailed() {}
			/**
			 * Success is reported whenever the ad view is hidden. onVideoCompleted and its skipped
			 * flag are not consulted.
			 */
			@Override
			public void onHide() {
				// ビデオ非表示時に成功を通知する
				runOnGlThread( new Runnable() {
				@Override
				public void run() {  
					onUnityAdSuccess();
				}
			});
			}
			@Override
			public void onShow() {}
			@Override
			public void onVideoCompleted(String rewardItemKey, boolean skipped) {}
			@Override
			public void onVideoStarted() {}
		}
		UnityAds.init(csActivity, gameId, new UnityAdListener());
	}
	
	public static void showUnityAd(  ) {
		// When no ad can be shown, failure is sent to native at once, so the caller gets a result
		// either way.
		if( UnityAds.canShow() ){
			UnityAds.show();
		}else{
			runOnGlThread( new Runnable() {
				@Override
				public void run() {  
					onUnityAdFailer();
				}
			}
		);
		}
		
	}
	
	
	public static void initChartBoostAds(String appId,String appSignature) {
	}
	
	public static void showChartBoostAd()
	{
	}
	

	/**
	 * AdColony Initialize (何もしない).
	 */
	public static void initAdcolony(String appId,String zoneId) {
		
	}
	
	/**
	 * AdColony Play.
	 */
	public static void showAdcolony(String zoneId) {
		// The zone comes from getAdcolonyZoneId(), not from the zoneId argument. When an ad is
		// shown, its result arrives later through the reward listener registered in create.
		AdColonyV4VCAd ad = new AdColonyV4VCAd(getAdcolonyZoneId());
		if( ad.isReady() ){
			ad.show();
		}else{
			runOnGlThread( new Runnable() {
				@Override
				public void run() {  
					// No AdColony ad is ready: AdColony's failure is reported.
					onAdcolonyAdFailer();
				}
			}
		);
		}
	}
}

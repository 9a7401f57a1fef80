/*
 * Bridges native game code to the Lobi SDK for sign-in, ranking uploads and ranking downloads.
 * initLobi must run first, since it sets up the SDK with the current Cocos2dxActivity; every other
 * call except showRanking does nothing unless a user is signed in. SDK callbacks hand their
 * results to native methods through runOnGlThread, so native code receives them on the GL thread.
 * Ranking lists reach native code as JSON text indented four spaces.
 */
package jp.fenlelin.cocos2dx.lobi;

import com.kayac.lobi.sdk.LobiCore;
import com.kayac.lobi.sdk.LobiCoreAPI;
import com.kayac.lobi.sdk.ranking.LobiRanking;
import com.kayac.lobi.sdk.ranking.LobiRankingAPI;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class LobiHelper {
	/**
	 * Sets up the SDK, then either signs up a new user under basename or, when already signed in,
	 * starts the ranking download; a first-time signup does not start a download here.
	 */
	public static void initLobi(String gameid, String gamekey, final String basename) {
		Cocos2dxActivity activity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
		LobiCore.setup(activity, gameid, gamekey);

		if( !LobiCore.isSignedIn() ) {
			LobiCoreAPI.signupWithBaseName(basename, new LobiCoreAPI.APICallback() {
				@Override
				public void onResult(int statusCode, JSONObject body) {
				}
			});
		} else {
			asyncGetSelfRanking();
		}
	}
	
	/**
	 * Fires two independent requests, today's list and the all-time list; each succeeds or fails
	 * on its own, and their results may arrive in either order.
	 */
	public static void asyncGetSelfRanking(){
        if (LobiCore.isSignedIn()) {
	        LobiRankingAPI.getRankingList(LobiRankingAPI.Range.Today, new LobiCoreAPI.APICallback() {
				@Override
				public void onResult(int statusCode, JSONObject body) {
					// Only status 0 is passed on; any other status is dropped without calling
					// native code.
					if(statusCode==0){
						try {
							// Converted to a String here, on the callback's thread, so the
							// Runnable captures a finished value; toString(4) indents each level
							// by four spaces.
							final String json = body.toString(4);
							// The callback comes on the SDK's thread; native code is called on the GL thread.
							runOnGlThread(new Runnable() {
								@Override
								public void run() {
									setTodayRankingJson(json);
								}
							});
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
	        
	        LobiRankingAPI.getRankingList(LobiRankingAPI.Range.All, new LobiCoreAPI.APICallback() {
				@Override
				public void onResult(int statusCode, JSONObject body) {
					if(statusCode==0){
						try {
							final String json = body.toString(4);
							runOnGlThread(new Runnable() {
								@Override
								public void run() {
									setTotalRankingJson(json);
								}
							});
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
	    }
	}
	
	/**
	 * Implemented in native code; receives the ranking JSON text on the GL thread.
	 */
	public static native void setTodayRankingJson(String ranking);
	public static native void setTotalRankingJson(String ranking);
    
	/**
	 * The long cast truncates toward zero, so a score of 12.9 is sent as 12. Native
	 * postNextRanking runs on the GL thread only after a successful send.
	 */
	public static void postRanking(String rankingid, double score) {
		if( LobiCore.isSignedIn() ) {
			LobiRankingAPI.sendRanking(rankingid, (long)score, new LobiCoreAPI.APICallback() {
				@Override
				public void onResult(int statusCode, JSONObject body) {
					if(statusCode==0){
						runOnGlThread(new Runnable() {
							@Override
							public void run() {
								postNextRanking();
							}
						});
					}
				}
			});
		}
	}
	
	public static native void postNextRanking();
	
	/**
	 * Maps integer codes to SDK enums: range 0 Today, 1 Week, 2 All, 3 LastWeek; origin 0 Top, 1
	 * Self. Any other code keeps the default Today or Top. The request starts at position 1 and
	 * asks for count entries.
	 */
	public static void getRanking(String rankingid, int range, int origin, int count) {
		if( LobiCore.isSignedIn() ) {
			LobiRankingAPI.Range r = LobiRankingAPI.Range.Today;
			switch(range) {
				case 0: r = LobiRankingAPI.Range.Today;    break;
				case 1: r = LobiRankingAPI.Range.Week;     break;
				case 2: r = LobiRankingAPI.Range.All;      break;
				case 3: r = LobiRankingAPI.Range.LastWeek; break;
			}
			
			LobiRankingAPI.CursorOrigin c = LobiRankingAPI.CursorOrigin.Top;
			switch(origin) {
				case 0: c = LobiRankingAPI.CursorOrigin.Top; break;
				case 1: c = LobiRankingAPI.CursorOrigin.Self; break;
			}
			
			LobiRankingAPI.getRanking(rankingid, r, c, 1, count, new LobiCoreAPI.APICallback() {
				@Override
				public void onResult(int statusCode, JSONObject body) {
					
				}
			});
		}
	}
	
	public static void showRanking() {
		LobiRanking.presentRanking();
	}
	
	/**
	 * Looks up the activity on each call instead of caching it.
	 */
	private static void runOnGlThread(Runnable run) {
		Cocos2dxActivity activity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
		activity.runOnGLThread(run);
	}
	
}

/*
 * Shows an ad web page inside a caller-supplied LinearLayout and hands taps on it to an external
 * browser. dispAdNetwork checks connectivity, then either reuses the existing GWebView (resuming
 * timers, and reloading after a connection error or on request) or builds a new one, loads the URL
 * and installs GAdWebViewClient. GWebView wraps an inflated layout holding a configured WebView
 * and a chrome client that reports progress. GAdWebViewClient watches touches and error codes and
 * writes the shared mbError flag that the next dispAdNetwork call reads. onDestroy detaches the
 * view and destroys the WebView.
 */
package jp.fenlelin.cocos2dx.ad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.isao.youthful.runner.R;

public class GAdNetworkView {
	private GWebView	mGWebView	=	null;							//!< Web表示を行うための独自クラス
	private Activity	mActivity	=	null;							//!< メインActivity
	/**
	 * When true, a newly built WebView gets a fully transparent background and, on API 11 and
	 * later, software layer rendering.
	 */
	private boolean		mbTrans		=	false;							//!< 背景の透過設定
	/**
	 * Set by GAdWebViewClient on host-lookup or connect errors; the next dispAdNetwork call on a
	 * reused view clears it and reloads the page.
	 */
	private boolean		mbError		=	false;							//!< エラー発生設定（ターン）
	/**
	 * When true and no network is active, dispAdNetwork makes the layout INVISIBLE, which hides it
	 * but keeps its space; when false the layout is left as it is.
	 */
	private boolean		mbNoNetworkGone	=	true;						//!< ネットワークが無い場合に枠ごと消すか
	
	// WEBページを表示するView
	public class GWebView{
		private WebView		mwvWebView			=	null;			//!< WebView
		private View		mvView				=	null;			//!< LayoutとWebViewのView
		private ProgressBar	mpbHorizontal			=	null;			//!< プログレスバー
		private RelativeLayout	mrlProgress		=	null;			//!< 上にはりつくプログレスバーのレイアウト
		private Activity	mcsActivity			=	null;			//!< メインActivity
		private int			mnProgressType		=	(G_WEBVIEW_PROGRESS_STYLE_BIG);		//!< プログレスバーの種類
		public static final int	G_WEBVIEW_PROGRESS_STYLE_NONE		=	0;		//!< プログレスバーなし
		public static final int	G_WEBVIEW_PROGRESS_STYLE_BIG		=	1;		//!< プログレスバー大タイプ
		public static final int	G_WEBVIEW_PROGRESS_STYLE_SMALL		=	2;		//!< プログレスバー小タイプ
		
		// 円プログレスバーキック用ハンドラ
		public Handler		mhCircle	=	new Handler();
	
		/**
		 * コンストラクタ
		 * @param	csActivity Activityのインスタンス
		 * @param	nProgressType プログレスバーの種類(GWebView.G_WEBVIEW_PROGRESS_STYLE_NONE,
		 * 										   GWebView.G_WEBVIEW_PROGRESS_STYLE_BIG,
		 * 										   GWebView.G_WEBVIEW_PROGRESS_STYLE_SMALL)
		 */
		@SuppressWarnings("deprecation")
		public GWebView(Activity csActivity,int nProgressType){
			mcsActivity	=	csActivity;
			mnProgressType	=	nProgressType;
			
			// The layout is inflated without a parent, so it shows only once a caller adds
			// getView() to a container, as dispAdNetwork does.
			LayoutInflater	inflater = (LayoutInflater)mcsActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mvView	=	inflater.inflate(R.layout.r_web_view_pbnone, null);
			mwvWebView		=	(WebView)mvView.findViewById(R.id.wvWeb);
			
			// 基本設定
			WebSettings	cwsSettings = mwvWebView.getSettings();
			cwsSettings.setJavaScriptEnabled(true);						// JavaScript有効
			cwsSettings.setDomStorageEnabled(true);						// DOMストレージ有効
			cwsSettings.setAllowFileAccess(true);						// ファイルアクセス有効
			cwsSettings.setBuiltInZoomControls(false);					// ズーム無効
			cwsSettings.setDatabaseEnabled(true);						// データベース有効
			cwsSettings.setJavaScriptCanOpenWindowsAutomatically(true);	// JavaScriptから画面遷移
			
			//　クッキー設定
			CookieSyncManager.createInstance(mcsActivity);
			// Cookie sync starts and cookies are accepted, with expired ones removed, before any
			// page is loaded into this WebView.
			CookieSyncManager.getInstance().startSync();
			CookieManager.getInstance().setAcceptCookie(true);
			CookieManager.getInstance().removeExpiredCookie();
			
			// WebView設定
			mwvWebView.setWebViewClient(new GWebViewClient());			// WebViewClient設定
			
			/*
			 * 各種イベント処理
			 */
			mwvWebView.setWebChromeClient(new WebChromeClient() {
				
				// Receives values from 0 to 100: any value below 100 shows the progress layout and
				// indicator, and only 100 hides them, so a partial load keeps the indicators
				// visible.
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					if	( mpbHorizontal != null ){
						mpbHorizontal.setProgress(newProgress);
					}
					
					if( newProgress == 100 ){
						if	( mrlProgress != null ){
							// The hide goes through mhCircle, whose Handler belongs to the looper
							// of the thread that built this GWebView, so the visibility change
							// runs there 100 ms later rather than on the spawned thread.
							new Thread(new Runnable() {
								public void run() {
									mhCircle.postDelayed(new Runnable() {
										public void run() {
											mrlProgress.setVisibility(View.GONE);
										}
									}, 100);
								}
							}).start();
							
						}
						
						// Only the NONE and SMALL styles drive the activity's indeterminate
						// progress indicator; BIG leaves it untouched.
						if	( mnProgressType != G_WEBVIEW_PROGRESS_STYLE_BIG ){
							mcsActivity.setProgressBarIndeterminateVisibility(false);
						}
						
					}else{
						if	( mrlProgress != null ){
							mrlProgress.setVisibility(View.VISIBLE);
						}
						
						if	( mnProgressType != G_WEBVIEW_PROGRESS_STYLE_BIG ){
							mcsActivity.setProgressBarIndeterminateVisibility(true);
						}
					}
				}
			
			// データベース問題の対応
			@Override
			public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			  // Grants 5 * 1024 * 1024 = 5,242,880 bytes whenever a page's web database outgrows
			  // its quota, whatever estimated size was requested.
			  quotaUpdater.updateQuota(5 * 1024 * 1024);
			}
						
			});
		}
		
		/**
		 * レイアウトのViewインスタンスを取得
		 * @return View
		 */
		public View	getView(){
			return	mvView;
		}
		
		/**
		 * WebViewのインスタンスを取得
		 * @return WebView
		 */
		public WebView	getWebView(){
			return	mwvWebView;
		}
		
		/**
		 * アクティビティの設定？
		 * @param csActivity
		 */
		public void setActivity(Activity csActivity){
			// Replaces only the activity used for progress indicator calls; the inflated view and
			// WebView keep the context they were built with.
			mcsActivity	=	csActivity;
		}
		
		/**
		 * リリース処理
		 */
		@SuppressWarnings("deprecation")
		public void release(){
			// After release mwvWebView is null, so getWebView returns null and the scrollbar
			// setters must not be called again; a second release does nothing.
			if	( mwvWebView != null ){
				
				if( null != mwvWebView ) mwvWebView.setOnClickListener(null);
				if( null != mwvWebView ) mwvWebView.setWebViewClient(null);
				if( null != mwvWebView ) mwvWebView.setWebChromeClient(null);
				if( null != mwvWebView ) mwvWebView.destroy();
				mwvWebView	=	null;
				
			}
		}
		
		/**
		 * 垂直オーバーレイスクロールバー設定
		 * @param nVisible View.VISIBLE = 有効, View.GONE = 無効
		 */
		public void setVerticalScrollBar(int nVisible){
			// GONE disables the vertical scrollbar, and any other value, INVISIBLE included,
			// enables it; the same branch also switches the horizontal overlay flag.
			if	( nVisible == View.GONE ){
				mwvWebView.setHorizontalScrollbarOverlay(true);
				mwvWebView.setVerticalScrollBarEnabled(false);
			}else{
				mwvWebView.setHorizontalScrollbarOverlay(false);
				mwvWebView.setVerticalScrollBarEnabled(true);
			}
		}
		
		/**
		 * 水平オーバーレイスクロールバー設定
		 * @param nVisible View.VISIBLE = 有効, View.GONE = 無効
		 */
		public void setHorizontalScrollbar(int nVisible){
			// Mirrors setVerticalScrollBar: GONE disables the horizontal bar, any other value
			// enables it, and the branch switches the vertical overlay flag.
			if	( nVisible == View.GONE ){
				mwvWebView.setVerticalScrollbarOverlay(true);
				mwvWebView.setHorizontalScrollBarEnabled(false);
			}else{
				mwvWebView.setVerticalScrollbarOverlay(false);
				mwvWebView.setHorizontalScrollBarEnabled(true);
			}
		}
		
		/**
		 * WebViewClientクラス
		 */
		public class GWebViewClient extends WebViewClient{
			
			/**
			 * 別ページ読み込み前処理
			 */
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			
			/**
			 * ページ読み込み中処理
			 */
			public void onLoadResource(WebView wv,String url){
				
			}
			
			/**
			 * 別ページ読み込み処理
			 */
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
			
			/**
			 * HTTP authentication requests are left unanswered: the handler is neither given
			 * credentials nor cancelled.
			 */
			@Override
			public void onReceivedHttpAuthRequest(WebView view,HttpAuthHandler handler, String host, String realm) {}
		}
	}
	
	/**
	 * WebViewClientクラス
	 */
	private class GAdWebViewClient extends WebViewClient{
		private Activity	mcsActivity	=	null;			//!< メインActivity
		/**
		 * Set on each finger lift and cleared when the next navigation or resource load is
		 * diverted, so only loads that follow a tap leave the WebView.
		 */
		private boolean		mbTouch		=	false;			//!< タッチフラグ
		
		/**
		 * コンストラクタ
		 */
		public GAdWebViewClient(WebView wvView,Activity csActivity){
			mcsActivity	=	csActivity;
			
			//　タッチ検知のリスナー設定
			wvView.setOnTouchListener( new View.OnTouchListener() {
				// Returning false leaves the touch to the WebView, so the tap still reaches the
				// page and triggers the load that the flag then diverts.
				public boolean  onTouch(View v, MotionEvent event) {
					switch( event.getAction()) {
					case MotionEvent.ACTION_UP:
						mbTouch	=	true;
						break;
					}
					return	false;
				}
			});
		}
		
		/**
		 * カスタムURL変換
		 * @param strURL 変換前のURL
		 * @return String 変換後のURL
		 */
		private String	changeURL(String strURL){
			if	( strURL.startsWith("app://") ){
				strURL	=	strURL.replace("app://", "http://");
			}else if	( strURL.startsWith("jump://") ){
				strURL	=	strURL.replace("jump://", "http://");
			}
			
			return	strURL;
		}
		
		/**
		 * ブラウザ起動
		 * @param csContext　アクティビティ
		 * @param strURL 起動ページのURL
		 * @return int ステータスコード
		 */
		public int execIntentBrowser(Context csContext,String strURL){
			// FLAG_ACTIVITY_NEW_TASK lets the launch work from a non-activity Context; a missing
			// viewer is swallowed, and the returned status is 0 either way.
			int	nRt	=	0;
			
			try{
				Intent	csIntent	=	new Intent(Intent.ACTION_VIEW,Uri.parse(strURL));
				csIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				csContext.startActivity(csIntent);
			}catch( ActivityNotFoundException e ){
				// なにもしない
			}
			
			return	nRt;
		}
		
		/**
		 * URLの読み込み中処理
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Without a preceding tap the WebView loads the URL itself (false); after a tap the
			// load is stopped, the flag cleared and the rewritten URL opened externally (true).
			boolean	bRt	=	false;
			if	( mbTouch ){
				view.stopLoading();
				mbTouch	=	false;

				execIntentBrowser(mcsActivity,changeURL(url));
				bRt	=	true;
			}
			
			return	bRt;
		}
		
		/**
		 * 別ページ読み込み前処理
		 */
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}
		
		/**
		 * ページの読み込み処理
		 */
		public void onLoadResource(WebView wv,String url){
			// Applies the same tap check to every resource load, so the first resource requested
			// after a tap is also diverted to the browser and stops the page.
			super.onLoadResource(wv, url);
			if	( mbTouch ){
				wv.stopLoading();
				mbTouch	=	false;
				execIntentBrowser(mcsActivity,changeURL(url));
			}else{
				super.onLoadResource(wv, url);
			}
		}
		
		/**
		 * 別ページ読み込み処理
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
		
		/**
		 * エラー時処理
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Only a failed host lookup or connection marks the page for reload.
			if	( errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT ){
				mbError	=	true;
			}
		}
	
	}
	
	/**
	 * コンストラクタ
	 * @param csActivity	Activityのインスタンス
	 */
	public GAdNetworkView(Activity csActivity){
		// Only stores the activity; no WebView exists until dispAdNetwork runs.
		mActivity	=	csActivity;
	}
	
	/**
	 * インターネット非接続のとき非表示にするかを設定
	 * @param bNoNetworkGone true=非表示, false=非表示にしない
	 */
	public void setNoNetworkGone(boolean bNoNetworkGone){
		mbNoNetworkGone	=	bNoNetworkGone;
	}
	
	/**
	 * 背景の透過の設定
	 * @param bTrans trueは透過
	 */
	public void setTrans(boolean bTrans){
		mbTrans	=	bTrans;
	}
	
	/**
	 * 現在のWebViewインスタンス取得
	 * @return WebView
	 */
	public WebView	getWebView(){
		// Null before the first dispAdNetwork call and after onDestroy, since release nulls the
		// inner WebView.
		return	(mGWebView != null ? mGWebView.getWebView() : null);
	}
	
	/**
	 * ネットワークへの接続を行う
	 * @param csActivity アクティビティ
	 * @param llAdView アドネットワークを表示する領域のレイアウト
	 * @param strWebURL アドネットワーク画面のURL
	 */
	public void	dispAdNetwork(Activity csActivity,LinearLayout llAdView,String strWebURL){
		// Delegates with bRefresh false, so a reused page reloads only when mbError is set.
		dispAdNetwork(csActivity, llAdView, strWebURL, false);
	}
	
	/**
	 * ネットワークに接続しているか
	 * @param context コンテキスト
	 * @return true=接続中
	 */
	public static boolean isNetWorkConnected(Context context){
		
		// Reports false when the service or the active network info is missing; otherwise the
		// result is whether the active network is connected.
		ConnectivityManager cmConnect = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if( null != cmConnect ){
			NetworkInfo niNetWorkInfo = cmConnect.getActiveNetworkInfo();
			if( null != niNetWorkInfo ){
				return niNetWorkInfo.isConnected();
			}		
		}
		
		return false;
	}
	/**
	 * ネットワークへの接続を行う
	 * @param csActivity アクティビティ
	 * @param llAdView アドネットワークを表示する領域のレイアウト
	 * @param strWebURL アドネットワーク画面のURL
	 * @param bRefresh ページのリロードするか
	 */
	@SuppressLint({"NewApi", "InlinedApi"})
	@SuppressWarnings("deprecation")
	public void	dispAdNetwork(Activity csActivity,LinearLayout llAdView,String strWebURL,boolean bRefresh){
		
		if(isNetWorkConnected(csActivity)){		
			llAdView.setVisibility(View.VISIBLE);
			
			// A view is reused only when one exists and the layout still has a child; after
			// onDestroy has emptied the layout the count is 0 and a fresh GWebView is built.
			if	( mGWebView != null && llAdView.getChildCount() != 0 ){
				
				// resumeTimers is process-wide and restarts JavaScript timers for all WebViews,
				// not just this one.
				mGWebView.getWebView().resumeTimers();
				llAdView.invalidate();
				mGWebView.getWebView().invalidate();
				
				if	( mbError || bRefresh ){
					mbError	=	false;
					mGWebView.getWebView().reload();
				}
				
			}else{
				// Built with the NONE style, which still toggles the activity's indeterminate
				// progress indicator during loads.
				mGWebView	=	new GWebView(csActivity,GWebView.G_WEBVIEW_PROGRESS_STYLE_NONE);
				mGWebView.setVerticalScrollBar(View.GONE);
				mGWebView.setHorizontalScrollbar(View.GONE);
				if ( mbTrans ){ 
					// Color.argb(0, 0, 0, 0) is fully transparent; setLayerType is called only
					// from API 11 (HONEYCOMB), where it exists.
					mGWebView.getWebView().setBackgroundColor(Color.argb(0, 0, 0, 0));
					if ( Build.VERSION_CODES.HONEYCOMB  <= Build.VERSION.SDK_INT ){
						mGWebView.getWebView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);	
					}
					
				}
				mGWebView.getWebView().loadUrl(strWebURL);
				// The load starts before GAdWebViewClient replaces the constructor's
				// GWebViewClient, and the touch flag starts false, so this first page stays inside
				// the WebView.
				mGWebView.getWebView().setWebViewClient(new GAdWebViewClient(mGWebView.getWebView(),csActivity));
				
				// The inflated container is added rather than the bare WebView, and its presence
				// is what makes getChildCount nonzero on later calls.
				llAdView.addView(mGWebView.getView());

			}
			
		}else{
			// With the flag false the layout keeps its current visibility and any page it already
			// shows.
			if	( mbNoNetworkGone ){
				llAdView.setVisibility(View.INVISIBLE);
			}
		}
		
	}
	
	/**
	 * リリース処理
	 * @param llAdView
	 */
	public void	onDestroy(LinearLayout llAdView){
		// Nothing happens if no view was ever built; mGWebView itself is kept, so a later
		// dispAdNetwork with the emptied layout builds a new one.
		if	( mGWebView != null ){
			if( llAdView != null ){
				if	(llAdView.getChildCount() > 0 ){
					llAdView.removeAllViews();
				}
			}
			
			mGWebView.release();
		}
	}
}

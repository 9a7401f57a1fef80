/*
 * Shows an exit-confirmation dialog that holds an ad loaded from a URL supplied by native code,
 * and calls back into native code when the user confirms. preLoadEndAd reads the URL, inflates the
 * ad layout and starts the ad load on the UI thread. dispAppEndDialogAdRectangl later posts
 * dispWebView to the UI thread, which places that view in a dialog with exit and cancel buttons.
 * It then inflates and loads a fresh view for the next call. All of this state is held in static
 * fields, and the nested GAlertDialog builds each dialog.
 */
package jp.fenlelin.cocos2dx.ad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.isao.youthful.runner.AppActivity;
import com.isao.youthful.runner.R;

public class GEndDialog {

	/**
	 * Native methods: the first supplies the ad URL, and the second is called only when the exit
	 * dialog's positive button is pressed.
	 */
	public static native String getEndAdUrl();
	public static native void appFinish();


	/**
	 * The ad view that loads into the current layout. It is replaced each time dispWebView runs.
	 */
	private static GAdNetworkView mGAdView = null;
	/**
	 * The inflated layout that goes into the next dialog. It stays null until preLoadEndAd runs,
	 * so dispWebView must not run before that.
	 */
	private static View mcsView = null;
	/**
	 * The URL is read once in preLoadEndAd and reused for every later ad load.
	 */
	private static String mstrURL = "";
	
	/**
	 * コンストラクタ
	 */
	public GEndDialog(){

	}
	
	/**
	 * Must be called before any dialog is shown, because it creates the view that dispWebView
	 * relies on.
	 */
	public static void preLoadEndAd(){
		mstrURL = GEndDialog.getEndAdUrl();
		AppActivity csActivity = (AppActivity) AppActivity.getContext();
		// The layout is inflated on the calling thread before the Runnable is posted, so mcsView
		// is already set when run() reads it on the UI thread.
		mcsView = ((LayoutInflater) csActivity.getSystemService( Context.LAYOUT_INFLATER_SERVICE ) ).inflate( R.layout.r_view_end_rectangle, null );
        csActivity.runOnUiThread(new Runnable() {
            @Override
			public void run() {
        		AppActivity csActivity = (AppActivity) AppActivity.getContext();
        		mGAdView = new GAdNetworkView(csActivity);
        		// Loads the ad into the llEndRectangle container inside mcsView, so the ad is
        		// ready by the time the dialog appears.
        		mGAdView.dispAdNetwork(csActivity, (LinearLayout) mcsView.findViewById(R.id.llEndRectangle), mstrURL);
			        		
            }
        });
	}
	
	
	/**
	 * Any thread can call this, because the dialog work is handed to the UI thread.
	 */
	public static void dispAppEndDialogAdRectangl(){

		AppActivity csActivity = (AppActivity) AppActivity.getContext();
        csActivity.runOnUiThread(new Runnable() {
            @Override
			public void run() {
        		dispWebView();
            }
        });
	}
	
	/**
	 * Touches views and shows a dialog, so it must run on the UI thread, as
	 * dispAppEndDialogAdRectangl arranges.
	 */
	public static void dispWebView(){
		
		AppActivity csActivity = (AppActivity) AppActivity.getContext();
		
		//--------------------------------------------
		//addviewに設定するレイアウトを表示
		//--------------------------------------------
		LinearLayout llEndRectangle = (LinearLayout) mcsView.findViewById( R.id.llEndRectangle );
		// Makes the preloaded ad container visible before the layout is handed to the dialog.
		llEndRectangle.setVisibility( View.VISIBLE );

		//--------------------------------------------
		// アラートダイアログ生成
		//--------------------------------------------
		GAlertDialog csDialog = new GAlertDialog(csActivity);
		// This uses the six-argument overload with icon 0, so no icon is set. APP_END gives the
		// buttons 終了 and キャンセル. Only the positive button reaches appFinish, and キャンセル only
		// dismisses the dialog.
		csDialog.editViewDialog(csActivity, "", 0, GAlertDialog.G_ALERT_MSG_SEL_TYPE_APP_END, mcsView, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					appFinish();
					break;
				}
			}
		}
		);
		// A view that is already placed in a dialog cannot be added to another parent. A new
		// layout is therefore inflated and loaded so that the next exit dialog gets a view that
		// has not been attached yet.
		mcsView = ((LayoutInflater) csActivity.getSystemService( Context.LAYOUT_INFLATER_SERVICE ) ).inflate( R.layout.r_view_end_rectangle, null );
		mGAdView = new GAdNetworkView(csActivity);
		mGAdView.dispAdNetwork(csActivity, (LinearLayout) mcsView.findViewById(R.id.llEndRectangle) , mstrURL);
	}
	
	/**
	 * This is an instance method, but it returns the static URL shared by all instances, which is
	 * set by preLoadEndAd.
	 */
	public String getUrl(){
		return mstrURL;
	}
	
	
	/**
	 * Every public method builds a new AlertDialog.Builder, shows it and returns that dialog. The
	 * dialog object itself is never shown, and mbCancelable is the only instance state these
	 * methods use.
	 */
	public static class GAlertDialog extends AlertDialog {

        /**
         * Button-set selectors read by setAlertButton. Only values 1, 2, 3, 4 and 7 add buttons.
         * Any other value, including 0, 5, 6 and 8, gives a dialog with no buttons.
         */
        public static final int G_ALERT_MSG_SEL_TYPE_NONE = 0;
        public static final int G_ALERT_MSG_SEL_TYPE_OK = 1;
        public static final int G_ALERT_MSG_SEL_TYPE_CANCEL = 2;
        public static final int G_ALERT_MSG_SEL_TYPE_OK_CANSEL = 3;
        public static final int G_ALERT_MSG_SEL_TYPE_OK_CANSEL_RETRY = 4;
        public static final int G_ALERT_MSG_SEL_TYPE_YES_NO = 5;
        public static final int G_ALERT_MSG_SEL_TYPE_DELETE_CANCEL = 6;
        public static final int G_ALERT_MSG_SEL_TYPE_APP_END = 7;
        public static final int G_ALERT_MSG_SEL_TYPE_ALL_SIMPLE_OK = 8;
        
        /**
         * Applied through setCancelable to every dialog. When false, the back key and outside taps
         * do not dismiss the dialog.
         */
        private boolean  mbCancelable = true;

		public GAlertDialog(Context csContext) {
			super(csContext);
		}
		
		public GAlertDialog(Context csContext, boolean bCancelable) {
			super(csContext);
			this.mbCancelable = bCancelable;
		}

		/**
		 * 1. メッセージのみ.
		 */
		public Dialog messageBox(Context csContext, String strMsg) {
			// This overload shows a single "確認" button with no listener, which only closes the
			// dialog.
			return (dispMessageBox(csContext,strMsg, null, G_ALERT_MSG_SEL_TYPE_OK,  0, null));
		}

		/**
		 * 2. メッセージ+Title.
		 */
		public Dialog messageBox(Context csContext, String strMsg, String strTitle) {
			return (dispMessageBox(csContext,strMsg, strTitle, G_ALERT_MSG_SEL_TYPE_OK,  0, null));
		}

		/**
		 * 3. メッセージ+title+icon.
		 */
		public Dialog messageBox(Context csContext, String strMsg, String strTitle, int nIconResID) {
			return (dispMessageBox(csContext,strMsg, strTitle, G_ALERT_MSG_SEL_TYPE_OK,  nIconResID, null));
		}
		
		/**
		 * 4. メッセージのみ＋選択ボタン設定.
		 */
		public Dialog messageBox(Context csContext, String strMsg, int nSelType) {
			// No title is set, and nSelType picks the buttons, which have no listener, so any
			// button just dismisses.
			return (dispMessageBox(csContext,strMsg, null, nSelType,  0, null));
		}

		/**
		 * 5. メッセージ+Title +選択ボタン設定+OnClickListener.
		 */
		public Dialog messageBox(Context csContext, String strMsg, String strTitle, int nSelType, DialogInterface.OnClickListener onClickEvent) {
			return (dispMessageBox(csContext,strMsg, strTitle, nSelType, 0, onClickEvent));
		}

		/**
		 * 6. メッセージ+title+icon +選択ボタン設定+OnClickListener.
		 */
		public Dialog messageBox(Context csContext, String strMsg, String strTitle, int nSelType, int nIconResID, DialogInterface.OnClickListener onClickEvent) {
			return (dispMessageBox(csContext, strMsg, strTitle, nSelType, nIconResID, onClickEvent));
		}

		/**
		 * 7. dialog.
		 */
		public Dialog choiceDialog(Context csContext, String[] strList, String strTitle, DialogInterface.OnClickListener onClickEvent) {
			// The list built with setItems has no buttons. Tapping an item calls onClickEvent with
			// its zero-based index and dismisses the dialog.
			return (dispSingleChoiceDialog(csContext, strList, strTitle, 0, onClickEvent));
		}

		/**
		 * 8. dialog.
		 */
		public Dialog choiceDialog(Context csContext, String[] strList, String strTitle, int nIconResID, DialogInterface.OnClickListener onClickEvent) {
			return (dispSingleChoiceDialog(csContext, strList, strTitle, nIconResID, onClickEvent));
		}
		
		/**
		 * 9. dialog.
		 */
		public Dialog choiceDialog(Context csContext, String[] strList, String strTitle, int nSelType, int nDefaultSelIndex, DialogInterface.OnClickListener onClickEvent) {
			// This is a single-choice list with buttons. nDefaultSelIndex picks the preselected
			// row, and -1 preselects none.
			return (dispSingleChoiceDialog(csContext, strList, strTitle, nSelType, 0, nDefaultSelIndex, onClickEvent));
		}

		/**
		 * 10. dialog.
		 */
		public Dialog choiceDialog(Context csContext, String[] strList, String strTitle, int nIconResID, int nSelType, int nDefaultSelIndex, DialogInterface.OnClickListener onClickEvent) {
			// Here the icon comes before nSelType in the parameters. The call passes nSelType,
			// nIconResID in the order dispSingleChoiceDialog expects, so keep the two orders apart
			// when editing.
			return (dispSingleChoiceDialog(csContext, strList, strTitle, nSelType, nIconResID, nDefaultSelIndex, onClickEvent));
		}

		/**
		 * 11. dialog.
		 */
		public Dialog choiceDialog(Context csContext, int nArrayID, String strTitle, DialogInterface.OnClickListener onClickEvent) {
			// nArrayID is a string-array resource used as the list entries, instead of a String[].
			return (dispSingleChoiceDialog(csContext, nArrayID, strTitle, 0, onClickEvent));
		}

		/**
		 * 12. dialog.
		 */
		public Dialog choiceDialog(Context csContext, int nArrayID, String strTitle, int nIconResID, DialogInterface.OnClickListener onClickEvent) {
			return (dispSingleChoiceDialog(csContext, nArrayID, strTitle, nIconResID, onClickEvent));
		}

		/**
		 * 13. dialog.
		 */
		public Dialog choiceDialog(Context csContext, int nArrayID, String strTitle, int nSelType, int nDefaultSelIndex, DialogInterface.OnClickListener onClickEvent) {
			return (dispSingleChoiceDialog(csContext, nArrayID, strTitle, nSelType, 0, nDefaultSelIndex, onClickEvent));
		}

		/**
		 * 14. dialog.
		 */
		public Dialog choiceDialog(Context csContext, int nArrayID, String strTitle, int nIconResID, int nSelType, int nDefaultSelIndex, DialogInterface.OnClickListener onClickEvent) {
			return (dispSingleChoiceDialog(csContext, nArrayID, strTitle, nSelType, nIconResID, nDefaultSelIndex, onClickEvent));
		}
		

		/**
		 * 15. dialog.
		 */
		public Dialog choiceDialog(Context csContext, String[] strItem, String strTitle, DialogInterface.OnClickListener onClickEvent, DialogInterface.OnCancelListener onCancel) {
			// The list has no icon and no buttons. onCancel is attached only when it is non-null
			// and fires when the dialog is cancelled.
			return (dispSingleChoiceDialog(csContext, strItem, strTitle , onClickEvent, onCancel));
		}

		// /////////////////////////////////////////////////////////////////////////////////////
		// // 以下は自身のオーダーのみ.
		// /////////////////////////////////////////////////////////////////////////////////////

		/**
		 * 1. Viewを表示.
		 */
		public Dialog editViewDialog(Context csContext, String strTitle, int nIconResID, int nSelType, View csEditView, DialogInterface.OnClickListener onClickEvent) {
			return (dispEditViewDialog(csContext, strTitle, nIconResID, nSelType, csEditView, onClickEvent));
		}
		
		/**
		 * This works like overload 1 without an icon, passing 0 so that the icon step is skipped.
		 */
		public Dialog editViewDialog(Context csContext, String strTitle, int nSelType, View csEditView, DialogInterface.OnClickListener onClickEvent) {
			return (dispEditViewDialog(csContext, strTitle, 0, nSelType, csEditView, onClickEvent));
		}

		// ==========================================================================================
		// 各メソッド
		// ==========================================================================================
		/**
		 * dispMessageBox.
		 */
		private Dialog dispMessageBox(Context csContext, String strMsg, String strTitle, int nSelType, int nIconResID, DialogInterface.OnClickListener onClickEvent) {

			// dialog.
			AlertDialog.Builder alert = new AlertDialog.Builder(csContext);
			// A null message or title is simply left unset, so one-argument callers get a dialog
			// with only a message.
			if ((strMsg != null))
			{
				alert.setMessage(strMsg);
			}
			if ((strTitle != null) )
			{
				alert.setTitle(strTitle);
			}

			// An icon ID of 0 means no icon throughout this class.
			if (nIconResID != 0) {
				// icon
				alert.setIcon(nIconResID);
			}

			// Cansel
			alert.setCancelable(mbCancelable);

			// Button
			if (onClickEvent != null)
			{
				// Both branches pass the listener on unchanged. When it is null, the buttons are
				// still added and a tap only dismisses the dialog.
				setAlertButton(csContext, alert, nSelType, onClickEvent);
			}
			else
			{
				setAlertButton(csContext, alert, nSelType, null);
			}

			// show() creates and displays the dialog in one step, and the returned Dialog lets the
			// caller dismiss it later.
			return alert.show();
		}

		/**
		 * ListDialog.
		 */
		private Dialog dispSingleChoiceDialog(Context csContext, String[] strList, String strTitle, int nIconResID, DialogInterface.OnClickListener onClickEvent) {
			// dialog.
			AlertDialog.Builder alert = new AlertDialog.Builder(csContext);
			alert.setTitle(strTitle);
			if (nIconResID != 0) {
				// icon
				alert.setIcon(nIconResID);
			}
			// The title is set even when strTitle is null, unlike the button-capable variants,
			// which check for null first.
			alert.setItems(strList, onClickEvent);
			
			// Cansel
			alert.setCancelable(mbCancelable);
			return alert.show();
		}

		/**
		 * ListDialog.
		 */
		private Dialog dispSingleChoiceDialog(Context csContext, int nArrayID, String strTitle, int nIconResID, DialogInterface.OnClickListener onClickEvent) {
			// dialog.
			AlertDialog.Builder alert = new AlertDialog.Builder(csContext);
			alert.setTitle(strTitle);
			if (nIconResID != 0) {
				// icon
				alert.setIcon(nIconResID);
			}
			alert.setItems(nArrayID, onClickEvent);
			
			// Cansel
			alert.setCancelable(mbCancelable);
			return alert.show();
		}

		/**
		 * ListDialog.
		 */
		private Dialog dispSingleChoiceDialog(Context csContext, String[] strList, String strTitle, DialogInterface.OnClickListener onClickEvent, DialogInterface.OnCancelListener onCancel) {
			// dialog.
			AlertDialog.Builder alert = new AlertDialog.Builder(csContext);
			alert.setTitle(strTitle);
			alert.setItems(strList, onClickEvent);
			// Without a listener, cancelling only closes the dialog.
			if (onCancel != null) {
				alert.setOnCancelListener(onCancel);
			}

			// Cansel
			alert.setCancelable(mbCancelable);
			return alert.show();
		}

		/**
		 * ListDialog.
		 */
		private Dialog dispSingleChoiceDialog(Context csContext, String[] strList, String strTitle, int nSelType, int nIconResID, int nDefaultSelIndex, DialogInterface.OnClickListener onClickEvent) {

			// dialog.
			AlertDialog.Builder alert = new AlertDialog.Builder(csContext);
			if ((strTitle != null) ) {
				alert.setTitle(strTitle);
			}

			if (nIconResID != 0) {
				// icon
				alert.setIcon(nIconResID);
			}

			// setSelItem
			alert.setSingleChoiceItems(strList, nDefaultSelIndex, onClickEvent);

			// Cansel
			alert.setCancelable(mbCancelable);
			// The same listener receives both row taps and button presses. Rows pass their index,
			// which is 0 or more, while buttons pass DialogInterface.BUTTON_POSITIVE (-1),
			// BUTTON_NEGATIVE (-2) or BUTTON_NEUTRAL (-3), so the handler can tell them apart by
			// sign.
			setAlertButton(csContext, alert, nSelType, onClickEvent);
			return alert.show();
		}

		/**
		 * ListDialog.
		 */
		private Dialog dispSingleChoiceDialog(Context csContext, int nArrayID, String strTitle, int nSelType, int nIconResID, int nDefaultSelIndex, DialogInterface.OnClickListener onClickEvent) {

			// dialog.
			AlertDialog.Builder alert = new AlertDialog.Builder(csContext);
			if ((strTitle != null) ) {
				alert.setTitle(strTitle);
			}

			if (nIconResID != 0) {
				// icon
				alert.setIcon(nIconResID);
			}

			// setSelItem
			alert.setSingleChoiceItems(nArrayID, nDefaultSelIndex, onClickEvent);

			// Cansel
			alert.setCancelable(mbCancelable);
			// The resource-array version shares the listener with its buttons in the same way, so
			// row indexes and negative button constants arrive together.
			setAlertButton(csContext, alert, nSelType, onClickEvent);
			return alert.show();
		}

		/**
		 * editViewDialog.
		 */
		private Dialog dispEditViewDialog(Context csContext, String strTitle, int nIconResID, int nSelType, View csEditView, DialogInterface.OnClickListener onClickEvent) {

			AlertDialog.Builder alert = new AlertDialog.Builder(csContext);

			if (nIconResID != 0) {
				// icon
				alert.setIcon(nIconResID);
			}

			if ((strTitle != null) ) {
				alert.setTitle(strTitle);
			}

			// Passing a null view gives a dialog with just the title and buttons.
			if (csEditView != null) {
				// View をセット
				alert.setView(csEditView);
			}

			// Cansel
			alert.setCancelable(mbCancelable);
			setAlertButton(csContext, alert, nSelType, onClickEvent);
			return alert.show();
		}

		/**
		 * Maps nSelType to buttons that all share one listener. For example, OK_CANSEL_RETRY (4)
		 * adds 確認, キャンセル and 再試行, which report -1, -2 and -3 to onClickEvent. A value that matches
		 * no branch leaves the builder without buttons.
		 */
		private void setAlertButton(Context csContext, Builder builder, int nSelType, DialogInterface.OnClickListener onClickEvent) {
			if (nSelType == G_ALERT_MSG_SEL_TYPE_OK) {
				builder.setPositiveButton("確認", onClickEvent);
			} else if (nSelType == G_ALERT_MSG_SEL_TYPE_CANCEL) {
				builder.setNegativeButton("キャンセル", onClickEvent);
			} else if (nSelType == G_ALERT_MSG_SEL_TYPE_OK_CANSEL) {
				builder.setPositiveButton("確認", onClickEvent);
				builder.setNegativeButton("キャンセル", onClickEvent);
			} else if (nSelType == G_ALERT_MSG_SEL_TYPE_OK_CANSEL_RETRY) {
				builder.setPositiveButton("確認", onClickEvent);
				builder.setNegativeButton("キャンセル", onClickEvent);
				builder.setNeutralButton("再試行", onClickEvent);
			} else if (nSelType == G_ALERT_MSG_SEL_TYPE_APP_END) {
				// APP_END uses 終了 as the positive button, and dispWebView treats that button as
				// the signal to finish the app.
				builder.setPositiveButton("終了", onClickEvent);
				builder.setNegativeButton("キャンセル", onClickEvent);
			}
		}

	}



}

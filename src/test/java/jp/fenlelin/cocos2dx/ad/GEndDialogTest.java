/*
 * Tests GEndDialog's end-of-app dialog and its GAlertDialog builder, with NativeSide fixing the ad
 * URL and recording appFinish in calls instead of letting it act. showEndDialog opens the dialog,
 * runs the main looper so that posted work completes, and checks the dialog's buttons and loaded
 * ad. The other tests map each selection type to its button texts, pass a picked item to a
 * listener, and carry the cancelable flag through to the dialog.
 */
package jp.fenlelin.cocos2dx.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.isao.youthful.runner.AppActivity;
import com.isao.youthful.runner.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GEndDialogTest.NativeSide.class)
public class GEndDialogTest {
    /**
     * Static because the shadow methods are static; it is cleared before each test, so entries do
     * not carry over between tests.
     */
    static final List<String> calls = new ArrayList<String>();

    /**
     * Robolectric runs these methods in place of GEndDialog's static methods with the same
     * signatures.
     */
    @Implements(GEndDialog.class)
    public static class NativeSide {
        @Implementation
        protected static String getEndAdUrl() {
            return "http://ad.test/end";
        }

        @Implementation
        protected static void appFinish() {
            calls.add("appFinish");
        }
    }

    private AppActivity activity;

    @Before
    public void start() {
        calls.clear();
        activity = Robolectric.setupActivity(AppActivity.class);
    }

    private static AlertDialog showEndDialog() {
        GEndDialog.dispAppEndDialogAdRectangl();
        // Runs the work posted to the main looper, so the dialog is shown before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button is the end button and the negative one cancels.
        assertEquals("終了", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("キャンセル", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        LinearLayout ad = shadowOf(dialog).getView().findViewById(R.id.llEndRectangle);
        assertEquals(View.VISIBLE, ad.getVisibility());
        WebView web = ad.getChildAt(0).findViewById(R.id.wvWeb);
        assertEquals("http://ad.test/end", shadowOf(web).getLastLoadedUrl());
        return dialog;
    }

    @Test
    public void endDialogShowsTheAdAndOnlyItsEndButtonFinishes() {
        GEndDialog.preLoadEndAd();
        shadowOf(Looper.getMainLooper()).idle();

        // Cancelling must not finish the app, so calls stays empty.
        AlertDialog first = showEndDialog();
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), calls);

        AlertDialog second = showEndDialog();
        // A second opening gets a fresh view, not the first dialog's, and the ad loads again
        // inside it.
        assertNotSame(shadowOf(first).getView(), shadowOf(second).getView());
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the end button calls appFinish, and it does so exactly once.
        assertEquals(Arrays.asList("appFinish"), calls);
    }

    @Test
    public void alertButtonsFollowTheSelectionType() {
        GEndDialog.GAlertDialog alert = new GEndDialog.GAlertDialog(activity);
        // The index is the selection type. Types 0, 5, 6 and 8 show no button text; 1 shows only
        // 確認; 2 shows only キャンセル; 3 and 7 show two buttons, with 7 using 終了; 4 adds 再試行 as the
        // neutral button.
        String[] expected = { "||", "確認||", "|キャンセル|", "確認|キャンセル|", "確認|キャンセル|再試行", "||", "||", "終了|キャンセル|", "||" };
        for (int type = 0; type < expected.length; type++) {
            AlertDialog dialog = (AlertDialog) alert.messageBox(activity, "message", type);
            // Joins the texts as positive|negative|neutral, leaving a part empty where the type
            // sets no such button.
            String buttons = dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "|"
                    + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "|"
                    + dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText();
            assertEquals("type " + type, expected[type], buttons);
        }
    }

    @Test
    public void choiceDialogItemReachesTheListener() {
        final List<Integer> picked = new ArrayList<Integer>();
        new GEndDialog.GAlertDialog(activity).choiceDialog(activity, new String[] { "a", "b" }, "pick", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                picked.add(which);
            }
        });
        // Clicking item 1 must pass which == 1 to the listener.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(Arrays.asList(1), picked);
    }

    @Test
    public void cancelableFlagReachesTheDialog() {
        // The one-argument constructor leaves dialogs cancelable; passing false makes them not
        // cancelable.
        assertTrue(shadowOf(new GEndDialog.GAlertDialog(activity).messageBox(activity, "m")).isCancelable());
        assertFalse(shadowOf(new GEndDialog.GAlertDialog(activity, false).messageBox(activity, "m")).isCancelable());
    }
}

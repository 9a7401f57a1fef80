package com.isao.youthful.runner;

import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

import jp.fenlelin.cocos2dx.ad.MovieAdHelper;
import jp.mivivia.billing.cocos2dx.BillingHelper;

/**
 * The game's activity: it sets going the helpers that the native code calls.
 */
public class AppActivity extends Cocos2dxActivity {
    /**
     * The publisher's base64 public key for in-app billing, from their store console; empty until
     * they fill it in.
     */
    private static final String BILLING_PUBLIC_KEY = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate, which makes this activity the Cocos2dx context.
        MovieAdHelper.create(this);
        BillingHelper.bind(this, BILLING_PUBLIC_KEY);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MovieAdHelper.onResume(this);
    }

    @Override
    protected void onPause() {
        // The ad helper is paused before the activity, the reverse of onResume, where it is
        // resumed only after super.onResume.
        MovieAdHelper.onPause(this);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The store's buy screen answers here; BillingHelper takes the results that are its own.
        if (!BillingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // Billing is unbound while the activity is still alive, before super tears it down.
        BillingHelper.unbind();
        super.onDestroy();
    }
}

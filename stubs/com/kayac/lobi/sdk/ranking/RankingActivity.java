/*
 * The Lobi stand-in's ranking screen: the game's all-time rankings as text.
 */
package com.kayac.lobi.sdk.ranking;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.kayac.lobi.sdk.LobiCoreAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class RankingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TextView text = new TextView(this);
        setContentView(text);
        LobiRankingAPI.getRankingList(LobiRankingAPI.Range.All, new LobiCoreAPI.APICallback() {
            @Override
            public void onResult(int statusCode, JSONObject body) {
                try {
                    text.setText(statusCode == LobiCoreAPI.STATUS_OK ? body.toString(2) : "");
                } catch (JSONException e) {
                    text.setText("");
                }
            }
        });
    }
}

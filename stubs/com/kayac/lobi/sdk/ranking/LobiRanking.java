/*
 * Stand-in for the Lobi SDK's ranking screen launcher.
 */
package com.kayac.lobi.sdk.ranking;

import android.content.Context;
import android.content.Intent;

import com.kayac.lobi.sdk.LobiCore;

public class LobiRanking {
    public static void presentRanking() {
        Context context = LobiCore.getContext();
        context.startActivity(new Intent(context, RankingActivity.class));
    }
}

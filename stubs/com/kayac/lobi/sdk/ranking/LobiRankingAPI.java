/*
 * Stand-in for the Lobi SDK's ranking API: scores are kept per ranking id, and every answer is
 * computed from the scores this device posted in the requested range, the highest counting.
 */
package com.kayac.lobi.sdk.ranking;

import com.kayac.lobi.sdk.LobiCore;
import com.kayac.lobi.sdk.LobiCoreAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class LobiRankingAPI {
    public enum Range { Today, Week, All, LastWeek }

    public enum CursorOrigin { Top, Self }

    private static final long DAY = 24L * 60 * 60 * 1000;

    public static void sendRanking(String rankingId, long score, LobiCoreAPI.APICallback callback) {
        if (!LobiCore.isSignedIn()) {
            callback.onResult(LobiCoreAPI.STATUS_ERROR, null);
            return;
        }
        Map<String, List<long[]>> scores = LobiCore.getGame().scores;
        if (!scores.containsKey(rankingId)) {
            scores.put(rankingId, new ArrayList<long[]>());
        }
        scores.get(rankingId).add(new long[] { score, System.currentTimeMillis() });
        callback.onResult(LobiCoreAPI.STATUS_OK, new JSONObject());
    }

    public static void getRankingList(Range range, LobiCoreAPI.APICallback callback) {
        if (!LobiCore.isSignedIn()) {
            callback.onResult(LobiCoreAPI.STATUS_ERROR, null);
            return;
        }
        try {
            JSONArray rankings = new JSONArray();
            for (String rankingId : LobiCore.getGame().scores.keySet()) {
                JSONObject ranking = new JSONObject().put("id", rankingId).put("range", range.name());
                JSONObject self = selfOrder(rankingId, range);
                if (self != null) {
                    ranking.put("self_order", self);
                }
                rankings.put(ranking);
            }
            callback.onResult(LobiCoreAPI.STATUS_OK, new JSONObject().put("rankings", rankings));
        } catch (JSONException e) {
            callback.onResult(LobiCoreAPI.STATUS_ERROR, null);
        }
    }

    /**
     * This device's player is the only one that the stand-in knows, so the orders hold its entry
     * when it has a score in the range and the window [start, start + limit) takes rank 1.
     */
    public static void getRanking(String rankingId, Range range, CursorOrigin origin, int start, int limit, LobiCoreAPI.APICallback callback) {
        if (!LobiCore.isSignedIn()) {
            callback.onResult(LobiCoreAPI.STATUS_ERROR, null);
            return;
        }
        try {
            JSONArray orders = new JSONArray();
            JSONObject self = selfOrder(rankingId, range);
            if (self != null && start <= 1 && 1 < start + limit) {
                orders.put(self);
            }
            JSONObject ranking = new JSONObject().put("id", rankingId).put("range", range.name()).put("origin", origin.name()).put("orders", orders);
            callback.onResult(LobiCoreAPI.STATUS_OK, new JSONObject().put("ranking", ranking));
        } catch (JSONException e) {
            callback.onResult(LobiCoreAPI.STATUS_ERROR, null);
        }
    }

    private static JSONObject selfOrder(String rankingId, Range range) throws JSONException {
        List<long[]> posts = LobiCore.getGame().scores.get(rankingId);
        Long best = null;
        if (posts != null) {
            for (long[] post : posts) {
                if (inRange(range, post[1]) && (best == null || post[0] > best)) {
                    best = post[0];
                }
            }
        }
        if (best == null) {
            return null;
        }
        // The rank is always 1 and the user always this device's own, since only its posts are
        // kept; a ranking server places the score among all players.
        return new JSONObject().put("rank", 1).put("score", best).put("user", LobiCore.getGame().user);
    }

    /** Today starts at local midnight; Week is the seven days up to today, LastWeek the seven before. */
    private static boolean inRange(Range range, long time) {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long today = midnight.getTimeInMillis();
        switch (range) {
            case Today:    return time >= today;
            case Week:     return time >= today - 6 * DAY;
            case LastWeek: return time >= today - 13 * DAY && time < today - 6 * DAY;
            default:       return true;
        }
    }
}

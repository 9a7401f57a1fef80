/*
 * Stand-in for the Lobi SDK (a game's ranking and sign-in server, not rebuilt here). It keeps each
 * game's signed-in user and posted scores in memory; setup picks the game that later calls use.
 */
package com.kayac.lobi.sdk;

import android.content.Context;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LobiCore {
    /** One game's state on the server: its signed-in user and, per ranking id, the {score, time} posts. */
    public static class Game {
        public JSONObject user;
        public final Map<String, List<long[]>> scores = new TreeMap<String, List<long[]>>();
    }

    private static final Map<String, Game> sGames = new HashMap<String, Game>();
    private static Context sContext;
    private static Game sGame;

    public static void setup(Context context, String gameId, String gameKey) {
        sContext = context;
        sGame = sGames.get(gameId);
        if (sGame == null) {
            sGame = new Game();
            sGames.put(gameId, sGame);
        }
    }

    public static boolean isSignedIn() {
        return sGame != null && sGame.user != null;
    }

    public static Context getContext() {
        return sContext;
    }

    public static Game getGame() {
        return sGame;
    }
}

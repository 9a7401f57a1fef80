/*
 * Stand-in for the Lobi SDK's account API: signing up makes the game's user from the base name.
 */
package com.kayac.lobi.sdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class LobiCoreAPI {
    public static final int STATUS_OK = 0;
    public static final int STATUS_ERROR = 1;

    public interface APICallback {
        void onResult(int statusCode, JSONObject body);
    }

    public static void signupWithBaseName(String baseName, APICallback callback) {
        try {
            JSONObject user = new JSONObject().put("uid", UUID.randomUUID().toString()).put("name", baseName);
            LobiCore.getGame().user = user;
            callback.onResult(STATUS_OK, new JSONObject().put("user", user));
        } catch (JSONException e) {
            callback.onResult(STATUS_ERROR, null);
        }
    }
}

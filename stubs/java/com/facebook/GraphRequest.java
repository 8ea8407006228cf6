/*
 * Stand-in for the Facebook SDK's GraphRequest (com.facebook): the Graph API cannot be reached
 * here. A /me request answers, on the main looper, {"id": user id} for the current, unexpired
 * token, else an error and no object.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject object = null;
            String raw;
            try {
                if (accessToken != null && accessToken == AccessToken.getCurrentAccessToken() && !accessToken.isExpired()) {
                    object = new JSONObject().put("id", accessToken.getUserId());
                    raw = object.toString();
                } else {
                    raw = new JSONObject().put("error", new JSONObject()
                            .put("message", "An active access token must be used to query information about the current user.")
                            .put("type", "OAuthException")
                            .put("code", 2500)).toString();
                }
            } catch (JSONException e) {
                raw = e.toString();
            }
            callback.onCompleted(object, new GraphResponse(object, raw));
        });
    }
}

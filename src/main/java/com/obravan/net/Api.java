/*
 * Sends the channel login to the game server for validation. The request body is built and posted
 * on App's background pool. The listener is then called once from that thread, with the parsed
 * reply or with null if building, posting or parsing failed.
 */
package com.obravan.net;

import android.content.Context;
import android.util.Log;

import com.obravan.account.AccountProvider;
import com.obravan.app.App;
import com.obravan.sdk.common.net.HttpUtils;

import org.json.JSONObject;

/**
 * Calls of the game server.
 */
public class Api {

    private static final String TAG = "ENJOY_GAME";

    /**
     * Gets the server's reply, or null when the request failed.
     */
    public interface ApiRequestListener {
        void onResponse(JSONObject response);
    }

    /**
     * Posts a channel login to the validate URL off the UI thread.
     */
    public static void validate(Context context, AccountProvider provider, final ApiRequestListener listener,
                                String userName, String memberId, String password, String appId,
                                int validateMode, String sessionId, String uid) {
        App.execute(() -> {
            JSONObject response = null;
            try {
                JSONObject param = new JSONObject();
                param.put("provider", provider.getId());
                param.put("package", context.getPackageName());
                param.put("username", userName);
                param.put("mid", memberId);
                param.put("password", password);
                param.put("app_id", appId);
                param.put("mode", validateMode);
                param.put("session", sessionId);
                param.put("uid", uid);
                // Connect time-out is 5 seconds and read time-out is 15 seconds. HttpUtils returns
                // null on an HTTP error, and that becomes a null response here.
                String responseText = HttpUtils.doPost(Hosts.getValidateUrl(), 5000, 15000, param);
                response = responseText == null ? null : new JSONObject(responseText);
            } catch (Exception e) {
                Log.e(TAG, "Api validate Error => " + e, e);
            }
            // Runs off the UI thread, so a listener that touches the UI has to post back itself,
            // as GameActivity.loginCallback does.
            listener.onResponse(response);
        });
    }
}

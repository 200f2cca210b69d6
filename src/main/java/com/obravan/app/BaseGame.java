package com.obravan.app;

import com.obravan.net.Api;

import org.json.JSONObject;

/**
 * Game-side glue of the SDK's server calls.
 */
public class BaseGame {

    /**
     * Turns the validate reply into the game's login code: 1 when the server validated the login
     * (errcode 0), 2 when it refused it or the request failed.
     */
    public static class MyApiRequestListener implements Api.ApiRequestListener {
        @Override
        public void onResponse(JSONObject response) {
            GameActivity.loginCallback(response != null && response.optInt("errcode", -1) == 0 ? 1 : 2);
        }
    }
}

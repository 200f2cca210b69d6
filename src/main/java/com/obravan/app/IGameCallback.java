package com.obravan.app;

import org.json.JSONObject;

/**
 * Handed to GameActivity by the game: login results and ad events reach it on the UI thread.
 */
public interface IGameCallback {

    /**
     * 1 login validated, 2 failed or cancelled.
     */
    void onLoginResult(int code);

    void onAdEvent(int adType, int event, int providerId, String adId, JSONObject params);
}

package com.obravan;

import com.obravan.app.IGameCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The game's listener in tests: keeps what reached the game.
 */
public class GameRecorder implements IGameCallback {

    public final List<Integer> logins = new ArrayList<>();
    /** "adType:event" of each ad event. */
    public final List<String> adEvents = new ArrayList<>();

    @Override
    public void onLoginResult(int code) {
        logins.add(code);
    }

    @Override
    public void onAdEvent(int adType, int event, int providerId, String adId, JSONObject params) {
        adEvents.add(adType + ":" + event);
    }
}

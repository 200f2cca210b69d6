package com.obravan.plugins.ad;

import com.obravan.app.GameActivity;
import com.obravan.report.Reporter;

import org.json.JSONObject;

/**
 * Holds the ad provider that the application created and passes its ad events on.
 */
public class ADManager {

    private static final ADManager sInstance = new ADManager();

    private ADProvider mADProvider = null;

    public static ADManager getInstance() {
        return sInstance;
    }

    public ADProvider getADProvider() {
        return mADProvider;
    }

    public void setADProvider(ADProvider provider) {
        mADProvider = provider;
    }

    public void onAdEvent(int adType, int event, int providerId, String adId, JSONObject params) {
        onAdEvent(true, adType, event, providerId, adId, params);
    }

    /**
     * Reports the event and, with toGame, hands it to the game. Events: 1 failed, 2 loaded,
     * 3 shown, 4 clicked, 5 closed, 6 rewarded, 7 video complete, 8 video skipped.
     */
    public void onAdEvent(boolean toGame, int adType, int event, int providerId, String adId, JSONObject params) {
        Reporter.reportAdEvent(adType, event, providerId, adId, params);
        if (toGame) {
            GameActivity.adEventCallback(adType, event, providerId, adId, params);
        }
    }
}

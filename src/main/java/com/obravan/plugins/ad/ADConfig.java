package com.obravan.plugins.ad;

import org.json.JSONObject;

/**
 * The game's ad settings: which ad types are on ("interstitial", "banner", "native", "reward"),
 * the minutes after which a loaded ad expires ("expire") and the provider's extra values ("ext").
 */
public class ADConfig {

    private final JSONObject config;

    public ADConfig(JSONObject config) {
        this.config = config;
    }

    public int getExpireMinutes() {
        return config.optInt("expire", 0);
    }

    public JSONObject getExtConfig() {
        return config.optJSONObject("ext");
    }

    public boolean isInterstitialEnabled() {
        return config.optBoolean("interstitial", false);
    }

    public boolean isBannerEnabled() {
        return config.optBoolean("banner", false);
    }

    public boolean isNativeEnabled() {
        return config.optBoolean("native", false);
    }

    public boolean isRewardEnabled() {
        return config.optBoolean("reward", false);
    }
}

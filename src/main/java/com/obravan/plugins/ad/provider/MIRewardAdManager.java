/*
 * Combines several reward-ad providers, one for each ad unit that is non-empty after trimming.
 * onUpdate ticks every provider and then calls loadAd, which starts a load on the first idle or
 * closed provider only when no provider is loading or ready. showRewardAd shows the first ready
 * provider and then immediately tries the next load, and getAdStatus merges the provider states by
 * priority.
 */
package com.obravan.plugins.ad.provider;

import android.util.Log;

import com.obravan.app.GameActivity;
import com.obravan.sdk.common.utils.StrUtils;

import java.util.ArrayList;
import java.util.List;

public class MIRewardAdManager {

    private static final String TAG = "ENJOY_AD";

    private final List<MIRewardAdProvider> mRewards = new ArrayList<>();

    MIRewardAdManager(GameActivity activity, String[] adUnits, boolean isLandscape) {
        for (String adId : adUnits) {
            adId = adId.trim();
            if (StrUtils.isNotEmpty(adId)) {
                mRewards.add(new MIRewardAdProvider(activity, adId, isLandscape));
            }
        }
    }

    /**
     * Returns 2 while any provider is loading or ready, the started provider's own result when a
     * load begins, and 0 when no provider is idle or closed, including an empty list.
     */
    synchronized int loadAd() {
        for (MIRewardAdProvider adProvider : mRewards) {
            if (adProvider.getAdStatus() == 2
                    || adProvider.getAdStatus() == 3) {
                return 2;
            }
        }
        for (MIRewardAdProvider adProvider : mRewards) {
            if (adProvider.getAdStatus() == 1
                    || adProvider.getAdStatus() == 5) {
                return adProvider.loadAd();
            }
        }
        return 0;
    }

    void onUpdate() {
        for (MIRewardAdProvider adProvider : mRewards) {
            adProvider.onUpdate();
        }
        // load
        loadAd();
    }

    int showRewardAd(int posTag) {
        MIRewardAdProvider adProvider = null;
        for (MIRewardAdProvider ap : mRewards) {
            if (ap.getAdStatus() == 3) {
                adProvider = ap;
                break;
            }
        }
        if (adProvider == null) {
            Log.w(TAG, "MI RewardAd no Ready adProviders.");
            return 0;
        }

        int ret = adProvider.showRewardAd(posTag);

        // postKeepLoad
        loadAd();

        return ret;
    }

    /**
     * Priority is showing 4, then ready 3, then loading 2; after that, 0 only when every provider
     * is in error, which includes an empty list, and 1 otherwise.
     */
    int getAdStatus() {
        for (MIRewardAdProvider adProvider : mRewards) {
            if (adProvider.getAdStatus() == 4) {
                return 4;
            }
        }

        for (MIRewardAdProvider adProvider : mRewards) {
            if (adProvider.getAdStatus() == 3) {
                return 3;
            }
        }

        for (MIRewardAdProvider adProvider : mRewards) {
            if (adProvider.getAdStatus() == 2) {
                return 2;
            }
        }

        boolean allError = true;
        for (MIRewardAdProvider adProvider : mRewards) {
            if (adProvider.getAdStatus() != 0) {
                allError = false;
                break;
            }
        }

        return allError ? 0 : 1;
    }

}

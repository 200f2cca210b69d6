/*
 * Starts the SDK when the process starts. It reads the JSON config from assets and sets the debug
 * flag and the server base URL. It then builds the account, ad and analytics providers and
 * registers them with their managers. Registration happens before any provider's
 * onApplicationCreate, so a provider can already look up the others through the managers.
 */
package com.obravan.app;

import android.app.Application;

import com.obravan.account.AccountManager;
import com.obravan.account.provider.MIAccountProvider;
import com.obravan.net.Hosts;
import com.obravan.plugins.ad.ADManager;
import com.obravan.plugins.ad.provider.MIAdProvider;
import com.obravan.plugins.analytics.AnalyticsProvider;
import com.obravan.plugins.analytics.provider.UMengProvider;

import java.io.InputStream;

import okio.Okio;

import org.json.JSONObject;

/**
 * Reads the SDK config file and creates and starts the account, ad and analytics providers.
 */
public class GameApplication extends Application {

    private static final String CONFIG_FILE = "enjoy_sdk_config.json";

    private static GameApplication sInstance = null;

    private AnalyticsProvider mAnalyticsProvider = null;

    public static GameApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        JSONObject config;
        try (InputStream in = getAssets().open(CONFIG_FILE)) {
            config = new JSONObject(Okio.buffer(Okio.source(in)).readUtf8());
        } catch (Exception e) {
            // A missing or unparsable config file stops startup with an exception instead of
            // letting it run without providers.
            throw new IllegalStateException("SDK Config Error : " + CONFIG_FILE, e);
        }
        App.IS_DEBUG_MODE = config.optBoolean("DEBUG", false);
        Hosts.BASE_URL = config.optString("SERVER_URL");

        MIAccountProvider accountProvider = new MIAccountProvider();
        MIAdProvider adProvider = new MIAdProvider();
        adProvider.setConfig(config.optJSONObject("AD"));
        mAnalyticsProvider = new UMengProvider();
        AccountManager.getInstance().setAccountProvider(accountProvider);
        ADManager.getInstance().setADProvider(adProvider);

        accountProvider.onApplicationCreate(this);
        adProvider.onApplicationCreate(this);
        mAnalyticsProvider.onApplicationCreate(this, config.optJSONObject("ANALYTICS"));
        // Preloading runs on the shared background pool, so onCreate returns without waiting for
        // it.
        App.execute(mAnalyticsProvider::onPreloadAsync);
    }

    public AnalyticsProvider getAnalyticsProvider() {
        return mAnalyticsProvider;
    }
}

/*
 * Abstract base for the analytics integration, in which every method is a hook the subclass
 * implements. GameApplication calls onApplicationCreate with the ANALYTICS object of the SDK
 * config and then onPreloadAsync on the background pool. GameActivity passes on create, resume and
 * pause, and calls onAppExit before killing the process. The event, item, level, account and
 * payment hooks are not called by the lifecycle code in GameActivity or GameApplication.
 */
package com.obravan.plugins.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Map;

import org.json.JSONObject;

/**
 * Base of an analytics provider.
 */
public abstract class AnalyticsProvider {

    /**
     * The config is null when the SDK config file has no ANALYTICS object, since it comes from
     * optJSONObject.
     */
    public abstract void onApplicationCreate(Application application, JSONObject config);

    /**
     * Called off the UI thread after the application started.
     */
    public abstract void onPreloadAsync();

    public abstract void onActivityCreate(Activity activity, Bundle savedInstanceState);

    public abstract void init(Activity activity);

    public abstract void onActivityResume(Activity activity);

    public abstract void onActivityPause(Activity activity);

    public abstract void onAppExit(Activity activity);

    public abstract void onEvent(Activity activity, String eventId);

    public abstract void onEvent(Activity activity, String eventId, String label);

    public abstract void onEvent(Activity activity, String eventId, Map<String, Object> attributes);

    public abstract void bonus(Activity activity, String itemName, int amount, float cost, int source);

    public abstract void use(Activity activity, String itemName, int amount, float cost);

    public abstract void buy(Activity activity, String itemName, int amount, float cost);

    public abstract void startLevel(Activity activity, String level);

    public abstract void finishLevel(Activity activity, String level);

    public abstract void failLevel(Activity activity, String level);

    public abstract void reportError(Application application, String error);

    public abstract void onAccountSignIn(String id, String provider);

    public abstract void onAccountSignOut();

    public abstract void onPaymentStart(Activity activity, String platform, String orderId, double amount, String virtualItemId, String virtualItemName, int paymentType);

    public abstract void onPaymentEnd(Activity activity, String platform, String orderId, double amount, String virtualItemId, String virtualItemName, int paymentType, int result);
}

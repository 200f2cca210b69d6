/*
 * Sends the game's analytics to UMeng's MobclickAgent: lifecycle, custom events, item economy,
 * levels, errors, account and payments. onApplicationCreate reads the config and always
 * pre-initializes. Full initialization happens in initUMeng, reached from onPreloadAsync,
 * onActivityCreate or a direct init(activity) call. When AUTO_INIT is false and no earlier launch
 * stored the "init_ever" flag, only the direct init call starts UMeng, and it then stores the flag
 * so later launches start on their own. Every reporting method checks isUMengInit first and
 * silently drops its call until initialization has finished.
 */
package com.obravan.plugins.analytics.provider;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.obravan.app.GameApplication;
import com.obravan.plugins.analytics.AnalyticsProvider;
import com.obravan.sdk.common.utils.BaseUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UMengProvider extends AnalyticsProvider {

    private static final String TAG = "ENJOY_ANALYTICS";
    /**
     * Filled from the config in onApplicationCreate and read by initUMeng; it stays empty if that
     * method never ran.
     */
    private String appId = "";
    private String cpId = "";

    /**
     * When false, full initialization waits for an explicit init(activity) unless isInitEver is
     * true.
     */
    private boolean autoInit = true;
    /**
     * Read from SharedPreferences only when autoInit is false; otherwise it stays false and is
     * never consulted, because the autoInit check short-circuits first.
     */
    private boolean isInitEver = false;

    /**
     * Set at the end of initUMeng and returned by isReady, which gates every reporting method.
     */
    private boolean isUMengInit = false;

    public UMengProvider() {
    }

    @Override
    public void onApplicationCreate(Application application, JSONObject config) {
        try {
            // Expects {"CONFIG": {"APP_ID": ..., "AUTO_INIT": optional}}; a missing CONFIG object
            // or APP_ID throws JSONException, which the catch below turns into
            // IllegalArgumentException.
            JSONObject c = config.getJSONObject("CONFIG");
            this.appId = c.getString("APP_ID");
            // An absent AUTO_INIT means automatic initialization.
            this.autoInit = c.optBoolean("AUTO_INIT", true);
            if (!this.autoInit) {
                this.isInitEver = isInitEver(application);
            }
            this.cpId = BaseUtils.getCPID(application);

            // Pre-init runs on every launch whatever autoInit is; only the full init is deferred.
            UMConfigure.preInit(application, appId, cpId);

            Log.d(TAG, "UMeng preInit => AppId : " + appId + " cpid : " + cpId + " autoInit : " + autoInit + " initEver : " + isInitEver);
        } catch (Exception e) {
            // Every exception in this block, including ones from getCPID or preInit, reaches the
            // caller as this same message, and the original exception is not attached.
            throw new IllegalArgumentException("UMeng Analytics Provider Config Error!");
        }
    }

    @Override
    public void onPreloadAsync() {
        // Manual mode on a first run returns here. Once a previous launch has called
        // init(activity) and stored init_ever=true, this path initializes UMeng.
        if (!this.autoInit && !this.isInitEver) {
            return;
        }

        initUMeng();
    }

    @Override
    public void onActivityCreate(Activity activity, Bundle savedInstanceState) {
        if (!this.autoInit && !this.isInitEver) {
            return;
        }

        // In this branch autoInit or isInitEver is true, so init only initializes and does not
        // write the flag.
        init(activity);
    }

    /**
     * The synchronized check of isUMengInit lets the preload, activity and direct init paths all
     * call this, while the SDK is initialized once; later calls return immediately.
     */
    private synchronized void initUMeng() {
        if (this.isUMengInit) {
            return;
        }

        // Consent is always submitted as granted, before init.
        UMConfigure.submitPolicyGrantResult(GameApplication.getInstance(), true);
        UMConfigure.init(GameApplication.getInstance(), this.appId, this.cpId, UMConfigure.DEVICE_TYPE_PHONE, null);
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.LEGACY_AUTO);

        Log.d(TAG, "UMeng Initialized => " + this.appId + " : " + this.cpId);

        // Set last, so readiness turns true only after all three SDK calls have returned without
        // throwing.
        this.isUMengInit = true;
    }

    @Override
    public void init(Activity activity) {
        initUMeng();
        if (!this.autoInit && !this.isInitEver) {
            //第一次以后初始化记录
            SharedPreferences preferences = activity.getApplicationContext().getSharedPreferences("umeng_info", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("init_ever", true);
            // apply() writes in the background; isInitEver reads the value on the next launch.
            editor.apply();
        }
    }

    /**
     * Uses the same file and key that init writes; the default false covers the very first launch.
     */
    private boolean isInitEver(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("umeng_info", Context.MODE_PRIVATE);
        return preferences.getBoolean("init_ever", false);
    }

    private boolean isReady() {
        return this.isUMengInit;
    }

    @Override
    public void onActivityResume(Activity activity) {
        // Calls that arrive before initialization are dropped, not queued; this holds for every
        // method below.
        if (!isReady()) {
            return;
        }

        MobclickAgent.onResume(activity);
    }

    @Override
    public void onActivityPause(Activity activity) {
        if (!isReady()) {
            return;
        }

        MobclickAgent.onPause(activity);
    }

    @Override
    public void onAppExit(Activity activity) {
        if (!isReady()) {
            return;
        }

        // The kill-process notice uses the application instance, not the passed activity.
        MobclickAgent.onKillProcess(GameApplication.getInstance());
    }

    @Override
    public void onEvent(Activity activity, String eventId) {
        if (!isReady()) {
            return;
        }

        Log.d(TAG, "UMeng onEvent => " + eventId);

        MobclickAgent.onEvent(activity, eventId);
    }

    @Override
    public void onEvent(Activity activity, String eventId, String label) {
        if (!isReady()) {
            return;
        }

        Log.d(TAG, "UMeng onEvent => " + eventId + " = " + label);

        MobclickAgent.onEvent(activity, eventId, label);
    }

    @Override
    public void onEvent(Activity activity, String eventId, Map<String, Object> attributes) {
        if (!isReady()) {
            return;
        }

        // Each value is converted with toString, so {"lv": 3} sends "3"; a null value throws
        // NullPointerException.
        Map<String, String> params = new HashMap<>();
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            params.put(entry.getKey(), entry.getValue().toString());
        }

        MobclickAgent.onEvent(activity, eventId, params);
    }

    /**
     * 点券获得
     *
     * @param amount   每个item的个数
     * @param cost     价值
     * @param source   获得来源
     */
    @Override
    public void bonus(Activity activity, String itemName, int amount, float cost, int source) {
        if (!isReady()) {
            return;
        }

        Map<String, String> attributes = new HashMap<>();
        // Numbers are sent as strings: source 2 gives "2", and cost 1.5f gives "1.5" while 2f
        // gives "2.0".
        attributes.put("game_bonus_source", String.valueOf(source));
        attributes.put("game_item", itemName);
        attributes.put("game_amount", String.valueOf(amount));
        attributes.put("game_coin", String.valueOf(cost));
        MobclickAgent.onEvent(activity, "um_plus_game_bonus", attributes);
    }

    /**
     * 点券使用
     *
     * @param amount   每个item的个数
     * @param cost     价值
     */
    @Override
    public void use(Activity activity, String itemName, int amount, float cost) {
        if (!isReady()) {
            return;
        }

        Map<String, String> attributes = new HashMap<>();
        attributes.put("game_item", itemName);
        attributes.put("game_amount", String.valueOf(amount));
        attributes.put("game_coin", String.valueOf(cost));
        MobclickAgent.onEvent(activity, "um_plus_game_use", attributes);
    }

    /**
     * 点券购买
     *
     * @param amount   每个item的个数
     * @param cost     价值
     */
    @Override
    public void buy(Activity activity, String itemName, int amount, float cost) {
        if (!isReady()) {
            return;
        }

        Map<String, String> attributes = new HashMap<>();
        attributes.put("game_item", itemName);
        attributes.put("game_amount", String.valueOf(amount));
        attributes.put("game_coin", String.valueOf(cost));
        MobclickAgent.onEvent(activity, "um_plus_game_buy", attributes);
    }

    @Override
    public void startLevel(Activity activity, String level) {
        if (!isReady()) {
            return;
        }

        Log.d(TAG, "UMeng startLevel => " + level);

        Map<String, String> attributes = new HashMap<>();
        attributes.put("game_level", level);
        // All three level methods send the same event id and differ only in game_status: "0"
        // start, "1" finish, "-1" fail.
        attributes.put("game_status", "0");
        MobclickAgent.onEvent(activity, "um_plus_game_level", attributes);
    }

    @Override
    public void finishLevel(Activity activity, String level) {
        if (!isReady()) {
            return;
        }

        Log.d(TAG, "UMeng finishLevel => " + level);

        Map<String, String> attributes = new HashMap<>();
        attributes.put("game_level", level);
        attributes.put("game_status", "1");
        MobclickAgent.onEvent(activity, "um_plus_game_level", attributes);
    }

    @Override
    public void failLevel(Activity activity, String level) {
        if (!isReady()) {
            return;
        }

        Log.d(TAG, "UMeng failLevel => " + level);

        Map<String, String> attributes = new HashMap<>();
        attributes.put("game_level", level);
        attributes.put("game_status", "-1");
        MobclickAgent.onEvent(activity, "um_plus_game_level", attributes);
    }

    @Override
    public void reportError(Application application, String error) {
        if (!isReady()) {
            return;
        }

        MobclickAgent.reportError(application, error);
    }

    @Override
    public void onAccountSignIn(String id, String provider) {
        if (!isReady()) {
            return;
        }

        Log.d(TAG, "UMeng onAccountSignIn => " + id + " : " + provider);

        // Only the id is sent; provider is only logged.
        MobclickAgent.onProfileSignIn(id);
    }

    @Override
    public void onAccountSignOut() {
        if (!isReady()) {
            return;
        }

        MobclickAgent.onProfileSignOff();
    }

    @Override
    public void onPaymentStart(Activity activity, String platform, String orderId, double amount, String virtualItemId, String virtualItemName, int paymentType) {
        if (!isReady()) {
            return;
        }

        Log.d(TAG, "UMeng onPaymentStart => " + orderId);

        Map<String, String> attributes = new HashMap<>();
        // The platform argument goes under the key "cpid". orderId appears only in the log and is
        // not sent.
        attributes.put("cpid", platform);
        attributes.put("amount", String.valueOf(amount));
        attributes.put("itemid", virtualItemId);
        attributes.put("paytype", String.valueOf(paymentType));
        attributes.put("itemname", virtualItemName);
        MobclickAgent.onEvent(activity, "payment_start", attributes);
    }

    @Override
    public void onPaymentEnd(Activity activity, String platform, String orderId, double amount, String virtualItemId, String virtualItemName, int paymentType, int result) {
        if (!isReady()) {
            return;
        }

        Log.d(TAG, "UMeng onPaymentEnd => " + orderId + " : " + result);

        Map<String, String> attributes = new HashMap<>();
        attributes.put("cpid", platform);
        attributes.put("amount", String.valueOf(amount));
        attributes.put("itemid", virtualItemId);
        attributes.put("itemname", virtualItemName);
        attributes.put("paytype", String.valueOf(paymentType));
        // Same attributes as payment_start plus the integer result as a string.
        attributes.put("result", String.valueOf(result));
        MobclickAgent.onEvent(activity, "payment_end", attributes);
    }
}

/*
 * Stand-in for the UMeng common SDK: each call is recorded in MobclickAgent.CALLS.
 */
package com.umeng.commonsdk;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

public class UMConfigure {

    public static final int DEVICE_TYPE_PHONE = 1;

    public static void preInit(Context context, String appKey, String channel) {
        MobclickAgent.record("preInit", appKey, channel);
    }

    public static void submitPolicyGrantResult(Context context, boolean granted) {
        MobclickAgent.record("submitPolicyGrantResult", granted);
    }

    /**
     * Only records the call, whereas the real init starts the UMeng SDK.
     */
    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        MobclickAgent.record("init", appKey, channel, deviceType, pushSecret);
    }
}

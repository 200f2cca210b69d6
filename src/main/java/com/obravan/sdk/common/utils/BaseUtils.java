/*
 * Static helpers that read package meta-data, GameActivity's manifest orientation, the process
 * name, the app label and the screen size through the PackageManager and window APIs.
 */
package com.obravan.sdk.common.utils;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;

import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;

public class BaseUtils {

    /**
     * The application's meta-data value; throws when it is missing.
     */
    public static String getAppMeta(Context context, String key) {
        Object value = null;
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // Meta-data of any type is accepted and turned into text with toString, so a numeric
            // value comes back as its digits.
            value = metaData == null ? null : metaData.get(key);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // A swallowed NameNotFoundException and an absent key both reach this check, so callers
        // see one exception type for both.
        if (value == null) {
            throw new IllegalArgumentException("Missing meta-data : " + key);
        }
        return value.toString();
    }

    /**
     * The channel id, from the "CPID" meta-data.
     */
    public static String getCPID(Context context) {
        return getAppMeta(context, "CPID");
    }

    /**
     * GameActivity's screenOrientation from the manifest (0 is landscape).
     */
    public static int getGameOrientation() {
        // Uses the application context, so it works before GameActivity has been created.
        Context context = GameApplication.getInstance();
        try {
            return context.getPackageManager()
                    .getActivityInfo(new ComponentName(context, GameActivity.class), 0).screenOrientation;
        } catch (PackageManager.NameNotFoundException e) {
            // An activity missing from the manifest gives unspecified (-1) instead of throwing.
            return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
    }

    public static boolean isMainProcess(Context context) {
        // Application.getProcessName needs API 28. The main process carries the package name,
        // while extra processes add a suffix such as ":remote".
        return context.getPackageName().equals(Application.getProcessName());
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static Point getScreenSize(Activity activity) {
        Point point = new Point();
        // getRealSize includes system decorations such as the navigation bar, so the result is the
        // full display size.
        activity.getWindowManager().getDefaultDisplay().getRealSize(point);
        return point;
    }

    public static boolean isValidActivity(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}

/*
 * Stand-in for the Xiaomi game center SDK (sign-in), which is not available here. Login answers on
 * the UI thread with a stand-in account, exit answers 10001; only a test's own call sets another
 * answer.
 */
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

import java.util.UUID;

public class MiCommplatform {

    private static final MiCommplatform sInstance = new MiCommplatform();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mLoginCode = 0;
    private MiAccountInfo mAccount = null;
    private int mExitCode = 10001;
    private int mAgreedCount = 0;

    public static MiCommplatform getInstance() {
        return sInstance;
    }

    public void onUserAgreed(Activity activity) {
        mAgreedCount++;
    }

    public void miLogin(Activity activity, final OnLoginProcessListener listener) {
        final MiAccountInfo account = mLoginCode != 0 ? null
                : mAccount != null ? mAccount : new MiAccountInfo("20000001", UUID.randomUUID().toString(), "MiPlayer");
        mHandler.post(() -> listener.finishLoginProcess(mLoginCode, account));
    }

    public void miAppExit(Activity activity, final OnExitListner listener) {
        mHandler.post(() -> listener.onExit(mExitCode));
    }

    /**
     * A test's own answer: the login code and, for code 0, the account (null: the stand-in one).
     */
    public void setLoginAnswer(int code, MiAccountInfo account) {
        mLoginCode = code;
        mAccount = account;
    }

    public void setExitCode(int exitCode) {
        mExitCode = exitCode;
    }

    public int getAgreedCount() {
        return mAgreedCount;
    }
}

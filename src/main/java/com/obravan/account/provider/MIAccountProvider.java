/*
 * Connects the game's AccountProvider flow to the MiCommplatform SDK for login, protocol consent
 * and exit. onApplicationCreate reads the app id from the manifest metadata. startLogin stores the
 * normalized member id, name, password and mode, then either asks GameActivity to validate at once
 * or runs the SDK login. The SDK login callback either starts validation or reports failure
 * through GameActivity.loginCallback(2). doValidate passes the stored fields, the app id, and the
 * SDK session and uid to Api.validate, so those values are empty or null until onApplicationCreate
 * and startLogin have filled them.
 */
package com.obravan.account.provider;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.obravan.account.AccountInfo;
import com.obravan.account.AccountProvider;
import com.obravan.app.BaseGame;
import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.app.IExitCallback;
import com.obravan.net.Api;
import com.obravan.report.Reporter;
import com.obravan.sdk.common.utils.BaseUtils;
import com.obravan.sdk.common.utils.StrUtils;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

public class MIAccountProvider extends AccountProvider {

    private static final String TAG = "ENJOY_GAME";

    /**
     * Holds the SDK login result. It is null before login and is reset at the start of each SDK
     * login, so doValidate then sends an empty session and uid and getSDKAccountInfo returns null.
     */
    private MiAccountInfo mAccountInfo = null;
    private String mMemberId = "";
    private String mUserName = "";
    private String mPassword = "";
    private int mValidateMode = 1;

    private String MI_APP_ID = null;

    private boolean mUserProtocolAgreed = false;

    @Override
    public void onApplicationCreate(GameApplication app) {
        try {
            MI_APP_ID = BaseUtils.getAppMeta(app, "miGameAppId");
            Log.d(TAG, "MI GameAppId => " + this.MI_APP_ID);
        } catch (Exception ex) {
            // Any exception while reading the app id is rethrown, so application startup fails at
            // once rather than at login.
            throw new IllegalArgumentException("MI SDK Config Error : " + ex, ex);
        }
    }

    @Override
    public void onActivityCreate(GameActivity activity, Bundle bundle) {
        super.onActivityCreate(activity, bundle);
    }

    @Override
    public void onActivityDestroy(GameActivity activity) {
        super.onActivityDestroy(activity);
    }

    @Override
    public void doValidate(GameActivity activity) {
        Context context = activity.getApplicationContext();
        Api.validate(context, this, new BaseGame.MyApiRequestListener(),
                mUserName, mMemberId, mPassword,
                MI_APP_ID, mValidateMode, mAccountInfo == null ? "" : mAccountInfo.getSessionId(),
                mAccountInfo == null ? "" : mAccountInfo.getUid());
    }

    @Override
    public void startLogin(GameActivity activity, String mid, String username, String password, int validateMode) {
        Log.d(TAG, "Start MI Login => " + validateMode + " : " + mid + "," + username);

        // Only ids whose parsed value exceeds 10000 are kept, stored as the string of that value.
        // For example, 123456 is kept and 500 becomes empty.
        mMemberId = ((StrUtils.getInt(mid) > 10000) ? String.valueOf(StrUtils.getInt(mid)) :  "");

        mUserName = username == null ? "" : username.trim();

        mPassword = password == null ? "" : password.trim();

        // Modes 103 and 4 are stored as 1 for later validation. For example, 4 becomes 1, while 3
        // and 101 stay as given.
        mValidateMode = (validateMode != 103 && validateMode != 4) ? validateMode : 1;

        // Modes 3 and 101 skip the SDK login and go straight to validation, keeping whatever
        // account info an earlier login left.
        if (validateMode == 3
                || validateMode == 101) {
            GameActivity.startValidate();
            return;
        }
        Log.d(TAG, "MI SDK Start Login");

        // 用户交互协议
        this.onUserAgreeProtocol(activity, null);

        // Cleared so that a cancelled or failed login leaves no account from an earlier attempt.
        mAccountInfo = null;

        Reporter.reportNow(601);
        MiCommplatform.getInstance().miLogin(
                getActivity(),
                new OnLoginProcessListener() {
                    @Override
                    public void finishLoginProcess(int status,
                                                   MiAccountInfo accountInfo) {
                        Log.d(TAG, "MI LoginCallback Code = " + status);

                        Reporter.reportNow(602, status);

                        switch (status) {
                            case 0://登陆成功
                                mAccountInfo = accountInfo;
                                if (mAccountInfo != null && !TextUtils.isEmpty(mAccountInfo.getUid())
                                        && !TextUtils.isEmpty(mAccountInfo.getSessionId())) {
                                    Log.d(TAG, "MI User Login Success, UserID = " + mAccountInfo.getUid());
                                    GameActivity.startValidate();
                                } else {
                                    // Status 0 without both a uid and a session is treated as a
                                    // failed login.
                                    GameActivity.loginCallback(2);
                                }

                                break;
                            case -12://取消登录，用户取消了登录
                                Log.d(TAG, "MI LoginCallback, User cancel.");
                                GameActivity.loginCallback(2);
                                break;
                            // This status only logs. It calls neither startValidate nor
                            // loginCallback, leaving the login already in progress to report its
                            // own result.
                            case -18006://操作正在进行中
                                Log.d(TAG, "MI LoginCallback => MI_XIAOMI_GAMECENTER_ERROR_ACTION_EXECUTED.");
                                break;
                            default://登陆失败
                                Log.e(TAG, "MI Login failed!");
                                GameActivity.loginCallback(2);
                                break;
                        }
                    }
                });
    }

    @Override
    public AccountInfo getSDKAccountInfo() {
        if (mAccountInfo == null) {
            return null;
        }

        // Only the uid and nickname are copied into the returned AccountInfo.
        AccountInfo info = new AccountInfo();
        info.setId(mAccountInfo.getUid());
        info.setNickname(mAccountInfo.getNikename());
        return info;
    }

    @Override
    public int onUserAgreeProtocol(GameActivity activity, String phone) {
        // Consent succeeds at most once per instance. A failure returns 0 and leaves the flag
        // false, so the next call tries the SDK again.
        if (mUserProtocolAgreed) {
            return 1;
        }

        try {
            MiCommplatform.getInstance().onUserAgreed(activity);
            mUserProtocolAgreed = true;
            return 1;
        } catch (Exception ex) {
            Log.e(TAG, "MI onUserAgreeProtocol Error => " + ex, ex);
            return 0;
        }
    }

    @Override
    public void doGameExit(GameActivity activity, final IExitCallback exitCallback) {
        // Without an SDK login, the game exits directly and the SDK exit flow is skipped.
        if (mAccountInfo == null) {
            exitCallback.onExit(true);
            return;
        }
        Log.d(TAG, "MI SDK Exiting... ");

        MiCommplatform.getInstance().miAppExit(activity, new OnExitListner() {
            @Override
            public void onExit(int exitCode) {
                Log.d(TAG, "MI SDK Exit Code : " + exitCode);
                // 10001 confirms the exit. -1 calls neither exitCallback method. Any other code is
                // reported as a cancel.
                if (exitCode == 10001) {
                    exitCallback.onExit(true);
                } else if (exitCode != -1) {
                    exitCallback.onCancel();
                }
            }
        });
    }

    @Override
    public int getId() {
        return 27;
    }

}

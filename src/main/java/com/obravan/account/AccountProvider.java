/*
 * Abstract base that each channel's account integration extends. GameApplication calls
 * onApplicationCreate at startup, and GameActivity hands itself in through onActivityCreate and
 * onActivityDestroy. The remaining methods are the login, validation, consent and exit hooks that
 * the subclass fills in.
 */
package com.obravan.account;

import android.os.Bundle;

import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.app.IExitCallback;

/**
 * Base of a channel's account provider: login, server validation, consent and exit.
 */
public abstract class AccountProvider {

    /**
     * Set when the activity is created and cleared when it is destroyed, so getActivity returns
     * null outside that window.
     */
    private GameActivity mActivity = null;

    public abstract void onApplicationCreate(GameApplication app);

    public void onActivityCreate(GameActivity activity, Bundle bundle) {
        mActivity = activity;
    }

    public void onActivityDestroy(GameActivity activity) {
        mActivity = null;
    }

    public GameActivity getActivity() {
        return mActivity;
    }

    public abstract void doValidate(GameActivity activity);

    public abstract void startLogin(GameActivity activity, String mid, String username, String password, int validateMode);

    public abstract AccountInfo getSDKAccountInfo();

    public abstract int onUserAgreeProtocol(GameActivity activity, String phone);

    public abstract void doGameExit(GameActivity activity, IExitCallback exitCallback);

    public abstract int getId();
}

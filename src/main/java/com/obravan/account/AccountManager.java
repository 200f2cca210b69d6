package com.obravan.account;

import android.app.Activity;

/**
 * Holds the account provider that the application created.
 */
public class AccountManager {

    private static final AccountManager sInstance = new AccountManager();

    private AccountProvider mAccountProvider = null;

    public static AccountManager getInstance() {
        return sInstance;
    }

    public AccountProvider getAccountProvider() {
        return mAccountProvider;
    }

    public void setAccountProvider(AccountProvider provider) {
        mAccountProvider = provider;
    }

    public AccountInfo getSDKAccountInfo() {
        return mAccountProvider.getSDKAccountInfo();
    }

    /**
     * Opens the real-name check; unless isForceCheck, the player may skip it (code -1).
     */
    public void showRealNameDialog(Activity activity, int mid, boolean isForceCheck, RealNameSubmitCallback callback) {
        new RealNameDialog(activity, mid, isForceCheck, callback).show();
    }
}

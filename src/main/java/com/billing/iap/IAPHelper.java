package com.billing.iap;

import co.mellevel.lib.account.AccountManager;

/**
 * The subscription state that SplashView looks up by reflection: the app's own VIP state.
 */
public final class IAPHelper {
    /**
     * Holds no state: each call reads AccountManager afresh.
     */
    private static final IAPHelper INSTANCE = new IAPHelper();

    public static IAPHelper getInstance() {
        return INSTANCE;
    }

    /** True while the current user's subscription has not expired. */
    public boolean hasAnySubscription() {
        return AccountManager.isVip();
    }
}

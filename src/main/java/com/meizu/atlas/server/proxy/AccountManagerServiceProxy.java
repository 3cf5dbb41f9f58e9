package com.meizu.atlas.server.proxy;

import android.content.Context;

/**
 * Hooks the "account" service in ServiceManager's binder cache; no method of it is hooked, so its
 * calls pass through.
 */
public class AccountManagerServiceProxy extends BinderServiceProxy {

    private static AccountManagerServiceProxy sInstance;

    private AccountManagerServiceProxy(Context context) {
        super("account", "android.accounts.IAccountManager$Stub", context);
    }

    public static synchronized void install(Context context) {
        if (sInstance == null) {
            sInstance = new AccountManagerServiceProxy(context);
        }
        sInstance.inject(context);
    }
}

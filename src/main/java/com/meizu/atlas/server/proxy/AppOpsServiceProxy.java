package com.meizu.atlas.server.proxy;

import android.content.Context;

/**
 * Hooks the "appops" service in ServiceManager's binder cache; no method of it is hooked, so its
 * calls pass through.
 */
public class AppOpsServiceProxy extends BinderServiceProxy {

    private static AppOpsServiceProxy sInstance;

    private AppOpsServiceProxy(Context context) {
        super("appops", "com.android.internal.app.IAppOpsService$Stub", context);
    }

    public static synchronized void install(Context context) {
        if (sInstance == null) {
            sInstance = new AppOpsServiceProxy(context);
        }
        sInstance.inject(context);
    }
}

package com.meizu.atlas.server.proxy;

import android.content.Context;

/**
 * Hooks the "notification" service in ServiceManager's binder cache; no method of it is hooked, so its
 * calls pass through.
 */
public class NotificationManagerProxy extends BinderServiceProxy {

    private static NotificationManagerProxy sInstance;

    private NotificationManagerProxy(Context context) {
        super("notification", "android.app.INotificationManager$Stub", context);
    }

    public static synchronized void install(Context context) {
        if (sInstance == null) {
            sInstance = new NotificationManagerProxy(context);
        }
        sInstance.inject(context);
    }
}

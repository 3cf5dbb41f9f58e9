package com.meizu.atlas.server.proxy;

import android.content.Context;

/**
 * Hooks the "input_method" service in ServiceManager's binder cache; no method of it is hooked, so its
 * calls pass through.
 */
public class InputMethodManagerProxy extends BinderServiceProxy {

    private static InputMethodManagerProxy sInstance;

    private InputMethodManagerProxy(Context context) {
        super("input_method", "com.android.internal.view.IInputMethodManager$Stub", context);
    }

    public static synchronized void install(Context context) {
        if (sInstance == null) {
            sInstance = new InputMethodManagerProxy(context);
        }
        sInstance.inject(context);
    }
}

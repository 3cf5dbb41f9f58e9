/*
 * Replaces ClipboardManager's static sService with a dynamic proxy handled by
 * ClipBoardManagerHookHandle. The single instance wraps the object returned by
 * ClipboardManager.getService(), and install() writes a proxy over it back into sService.
 * Reflection failures in the getter and setter are logged and otherwise ignored.
 */
package com.meizu.atlas.server.proxy;

import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;

import com.meizu.atlas.reflect.Reflect;
import com.meizu.atlas.server.BaseHookHandle;
import com.meizu.atlas.server.DynamicProxy;
import com.meizu.atlas.server.handle.clipboardmanager.ClipBoardManagerHookHandle;

public class ClipboardManagerProxy extends DynamicProxy {
    private static final String CLASS_NAME_CLIPBOARD_MANAGER = "android.content.ClipboardManager";

    private static ClipboardManagerProxy sInstance;

    protected ClipboardManagerProxy(Object real, Context context) {
        super(real, context);
    }

    @Override
    protected BaseHookHandle createHookHandle(Context context) {
        return new ClipBoardManagerHookHandle(context);
    }

    public static ClipboardManagerProxy getInstance(Context context) {
        if (sInstance == null) {
            synchronized (ClipboardManagerProxy.class) {
                if (sInstance == null) {
                    sInstance = new ClipboardManagerProxy(getClipBoardManager(), context);
                }
            }
        }
        return sInstance;
    }

    public static void install(Context context) {
        getInstance(context).inject();
    }

    /**
     * Nothing is replaced when the lookup failed (null) or returned a ClipboardManager instance
     * instead of the service interface.
     */
    private void inject() {
        Object service = getClipBoardManager();
        if (service == null || service instanceof ClipboardManager) {
            return;
        }
        // Wraps getReal(), the object captured at construction, not the value just read above.
        setClipBoardManager(newProxyInstance(getReal(), this));
    }

    /**
     * Logs and continues on failure, so sService keeps its previous value.
     */
    public static void setClipBoardManager(Object service) {
        try {
            Reflect.on(CLASS_NAME_CLIPBOARD_MANAGER).set("sService", service);
        } catch (Exception e) {
            Log.w("setClipBoardManager", e);
        }
    }

    /**
     * Any reflection failure yields null, which inject() treats as nothing to hook.
     */
    private static Object getClipBoardManager() {
        try {
            return Reflect.on(CLASS_NAME_CLIPBOARD_MANAGER).call("getService").get();
        } catch (Exception e) {
            Log.w("getClipBoardManager", e);
        }
        return null;
    }

}

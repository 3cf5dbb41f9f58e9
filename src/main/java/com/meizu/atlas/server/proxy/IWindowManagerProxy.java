/*
 * Sends window-manager calls through an IWindowManagerHandle. getInstance() wraps the interface
 * made from the "window" binder, taking it from ServiceManager.sCache when present and otherwise
 * from getService. install() builds an interface proxy and first writes it into the static
 * sWindowManager of a PhoneWindow WindowManagerHolder class, trying two package names. It then
 * stores a binder proxy carrying that interface proxy in sCache. fixWindowManagerHook repeats the
 * holder step for the holder that belongs to a given Activity's window class.
 */
package com.meizu.atlas.server.proxy;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.util.Log;

import com.meizu.atlas.reflect.Reflect;
import com.meizu.atlas.server.BaseHookHandle;
import com.meizu.atlas.server.DynamicProxy;
import com.meizu.atlas.server.handle.windowmanager.IWindowManagerHandle;

import java.util.Map;

public class IWindowManagerProxy extends DynamicProxy {

    private static final String TAG = "IWindowManagerProxy";

    private static final String SERVICE_BINDER_STUB_NAME = "android.view.IWindowManager$Stub";
    private static final String CLASS_NAME_SERVICE_MANAGER = "android.os.ServiceManager";
    private static final String SERVICE_NAME = "window";


    private static IWindowManagerProxy sInstance;

    public static IWindowManagerProxy getInstance(Context ctx) {
        if (sInstance == null) {
            synchronized (IWindowManagerProxy.class) {
                if (sInstance == null) {
                    sInstance = new IWindowManagerProxy(getWindowManager(), ctx);
                }
            }
        }
        return sInstance;
    }

    private IWindowManagerProxy(Object base, Context context) {
        super(base, context);
    }

    @Override
    protected BaseHookHandle createHookHandle(Context context) {
        return new IWindowManagerHandle(context);
    }

    public static void install(Context context) {
        getInstance(context).inject(context);
    }

    /**
     * The holder write and the cache replacement are independent: a failure in the first is only
     * logged, and the cache step still runs.
     */
    private void inject(Context context) {
        Object mInject = newProxyInstance(getReal(), this);
        // 拦截 sWindowManager
        try {
            // The first holder class name is tried, and on failure the second one, under
            // internal.policy.impl, is tried.
            Reflect.on("com.android.internal.policy.PhoneWindow" + "$" + "WindowManagerHolder").set("sWindowManager",
                    mInject);
        } catch (Exception e) {
            Log.w(TAG, "onInstall writeStaticField to sWindowManager fail"
                    + " com.android.internal.policy.PhoneWindow" + "$" + "WindowManagerHolder");
            try {
                Reflect.on("com.android.internal.policy.impl.PhoneWindow" + "$" +
                        "WindowManagerHolder").set("sWindowManager", mInject);
            } catch (Exception e_next) {
                // Both failures are logged only when both names fail, which leaves sWindowManager
                // unchanged.
                Log.w(TAG, "onInstall writeStaticField to sWindowManager fail", e);
                Log.w(TAG, "onInstall writeStaticField to sWindowManager fail", e_next);
            }
        }

        // 替换 ServiceManager 缓存中的 window binder

        Object service_cache = Reflect.on(CLASS_NAME_SERVICE_MANAGER).get("sCache");
        // When sCache is not a Map, the holder may already be hooked but the binder cache is left
        // untouched.
        if (!(service_cache instanceof Map<?, ?>)) {
            return;
        }
        Map<String, IBinder> service_cache_map = (Map<String, IBinder>) service_cache;
        // An existing cached window binder is wrapped where it is and not fetched again, unlike
        // the other service proxies.
        Object service = service_cache_map.get(SERVICE_NAME);
        if (service != null && service instanceof IBinder) {
            IBinder ipcBinder = (IBinder) service;
            IBinder service_proxy = (IBinder) newProxyInstance(ipcBinder, new ServiceBinderProxy(ipcBinder, context, mInject));
            service_cache_map.put(SERVICE_NAME, service_proxy);
        } else {
            // A non-binder or missing entry is removed and refetched; if getService also returns
            // null, the entry stays removed.
            service_cache_map.remove(SERVICE_NAME);
            IBinder rawBinder = Reflect.on(CLASS_NAME_SERVICE_MANAGER).call("getService", SERVICE_NAME).get();
            if (rawBinder != null) {
                IBinder service_proxy = (IBinder) newProxyInstance(rawBinder, new ServiceBinderProxy(rawBinder, context, mInject));
                service_cache_map.put(SERVICE_NAME, service_proxy);
            }
        }
    }


    /**
     * Uses the cached "window" binder when sCache holds one and falls back to getService
     * otherwise; either way the result is the unwrapped interface from asInterface.
     */
    private static Object getWindowManager() {
        Object service_cache = Reflect.on(CLASS_NAME_SERVICE_MANAGER).get("sCache");
        if (service_cache instanceof Map<?, ?>) {
            Map<String, IBinder> service_cache_map = (Map<String, IBinder>) service_cache;
            Object service = service_cache_map.get(SERVICE_NAME);
            if (service != null && service instanceof IBinder) {
                IBinder ipcBinder = (IBinder) service;
                return  Reflect.on(SERVICE_BINDER_STUB_NAME).call("asInterface", ipcBinder).get();
            }
        }
        IBinder rawBinder = Reflect.on(CLASS_NAME_SERVICE_MANAGER).call("getService", SERVICE_NAME).get();
        return Reflect.on(SERVICE_BINDER_STUB_NAME).call("asInterface", rawBinder).get();

    }

    /**
     * 重新代理该 Activity 的 mWindow 所属类对应的 WindowManagerHolder.sWindowManager
     * @param activity 需要修复 hook 的 Activity
     */
    public static void fixWindowManagerHook(Activity activity) {
        try {
            Object mWindow = Reflect.on(activity).get("mWindow");
            // The holder name comes from the window's runtime class: for a window of class X, the
            // field is read from X$WindowManagerHolder, so the code follows whichever window class
            // the device uses.
            Class<?> cls = Class.forName(mWindow.getClass().getName() + "$" + "WindowManagerHolder");
            Reflect reflect = Reflect.on(cls);
            Object sWindowManager = reflect.get("sWindowManager");
            // A new IWindowManagerProxy is built around the holder's current value and uses the
            // application context rather than the activity.
            Object mInject = newProxyInstance(sWindowManager, new IWindowManagerProxy(sWindowManager, activity.getApplicationContext()));
            // The write is skipped only when newProxyInstance hands back its argument unchanged.
            if (sWindowManager == mInject) {
                return;
            }
            reflect.set("sWindowManager", mInject);
        } catch (Exception e) {
            Log.w(TAG, "fixWindowManagerHook writeStaticField to sWindowManager fail", e);
        }
    }

}

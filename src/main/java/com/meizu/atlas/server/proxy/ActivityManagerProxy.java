/*
 * Reroutes this process's activity-manager interface calls through an ActivityManagerHookHandle by
 * swapping the cached interface for a dynamic proxy. getInstance() builds one instance around the
 * object from ActivityManagerNative.getDefault(). install() then writes a proxy over that object
 * back into the static holder. On API 26 and later the holder is the IActivityManagerSingleton
 * field of ActivityManager; before that it is gDefault on ActivityManagerNative.
 */
package com.meizu.atlas.server.proxy;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.meizu.atlas.reflect.Reflect;
import com.meizu.atlas.server.BaseHookHandle;
import com.meizu.atlas.server.DynamicProxy;
import com.meizu.atlas.server.handle.activitymanager.ActivityManagerHookHandle;

public class ActivityManagerProxy extends DynamicProxy {
    private static ActivityManagerProxy sInstance;
    /**
     * Resolved once in the static initializer; getDefault() and the pre-O branch of inject() both
     * read through it.
     */
    public static Reflect sActivityManagerNative;
    
    static {
        sActivityManagerNative = Reflect.on("android.app.ActivityManagerNative");
    }
    
    private ActivityManagerProxy(Context context) {
        super(getDefault(), context);
    }

    /**
     * Lazy double-checked creation: only the context passed on the first call is kept, and later
     * calls return that instance whatever context they pass.
     */
    public static ActivityManagerProxy getInstance(Context context) {
        if (sInstance == null) {
            synchronized (ActivityManagerProxy.class) {
                if (sInstance == null) {
                    sInstance = new ActivityManagerProxy(context);
                }
            }
        }
        return sInstance;
    }
    
    public static void install(Context context) {
        getInstance(context).inject();
    }
    
    @Override
    protected BaseHookHandle createHookHandle(Context context) {
        return new ActivityManagerHookHandle(context);
    }
    
    public static Object getDefault() {
        return sActivityManagerNative.call("getDefault").get();
    }
    
    /**
     * The instance must already be constructed so that getReal() holds the interface captured from
     * getDefault().
     */
    public void inject() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Object activityManagerSingleton = Reflect.on(ActivityManager.class).get("IActivityManagerSingleton");
            Object instance = Reflect.on(activityManagerSingleton).get("mInstance");
            // mInstance is still null when nothing has asked for the service yet; calling get()
            // forces creation so a real object is wrapped rather than null.
            if (instance == null) {
                // 单例尚未创建，先调用 get() 创建 IActivityManager
                Reflect.on(activityManagerSingleton).call("get").get();
                instance = Reflect.on(activityManagerSingleton).get("mInstance");
            }
            Reflect.on(activityManagerSingleton).set("mInstance",
                    newProxyInstance(instance, this));
        } else {
            Object real = getReal();
            Object gDefault = sActivityManagerNative.get("gDefault");
            // On older releases gDefault may hold the interface itself or a wrapper with an
            // mInstance field; if its class name equals the real object's, the field is replaced
            // directly, otherwise the wrapper's mInstance is.
            if (TextUtils.equals(real.getClass().getName(), gDefault.getClass().getName())) {
                sActivityManagerNative.set("gDefault", newProxyInstance(real, this));
            } else {
                Reflect reflect = Reflect.on(gDefault);
                reflect.set("mInstance", newProxyInstance(reflect.get("mInstance"), this));
            }
        }
    }
}

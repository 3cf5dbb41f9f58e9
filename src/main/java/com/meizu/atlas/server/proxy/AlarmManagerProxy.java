/*
 * Sends calls to the "alarm" system service through an AlarmManagerServiceHookHandle.
 * getInstance() wraps the interface that IAlarmManager.Stub.asInterface makes from the service
 * binder. install() first builds a proxy over that interface, then a binder proxy whose
 * ServiceBinderProxy handler carries it. That binder proxy replaces the entry in
 * ServiceManager.sCache, and an interface made from it is stored in AlarmManager.sService, so
 * lookups through either cache reach the hook handle.
 */
package com.meizu.atlas.server.proxy;

import android.content.Context;
import android.os.IBinder;

import com.meizu.atlas.reflect.Reflect;
import com.meizu.atlas.server.BaseHookHandle;
import com.meizu.atlas.server.DynamicProxy;
import com.meizu.atlas.server.handle.alarmmanager.AlarmManagerServiceHookHandle;

import java.util.Map;

public class AlarmManagerProxy extends DynamicProxy {
    private static final String SERVICE_BINDER_STUB_NAME = "android.app.IAlarmManager$Stub";
    private static final String CLASS_NAME_SERVICE_MANAGER = "android.os.ServiceManager";
    /**
     * Key used both for ServiceManager.getService and for the entry in ServiceManager.sCache.
     */
    private static final String SERVICE_NAME = "alarm";


    private static AlarmManagerProxy sInstance;

    protected AlarmManagerProxy(Object real, Context context) {
        super(real, context);
    }

    public static AlarmManagerProxy getInstance(Context context) {
        if (sInstance == null) {
            synchronized (AppOpsServiceProxy.class) {
                if (sInstance == null) {
                    sInstance = new AlarmManagerProxy(getAlarmManager(context), context);
                }
            }
        }
        return sInstance;
    }

    @Override
    protected BaseHookHandle createHookHandle(Context context) {
        return new AlarmManagerServiceHookHandle(context);
    }

    public static void install(Context context) {
        getInstance(context).inject(context);
    }

    /**
     * When sCache is not a Map, the method returns without changing anything and the interface
     * proxy built above is dropped.
     */
    private void inject(Context context) {
        Object mInject = newProxyInstance(getReal(), this);
        Object service_cache = Reflect.on(CLASS_NAME_SERVICE_MANAGER).get("sCache");

        if (!(service_cache instanceof Map<?, ?>)) {
            return;
        }

        Map<String, IBinder> service_cache_map = (Map<String, IBinder>) service_cache;

        // Removing the cached entry first makes getService fetch the binder again instead of
        // returning whatever the cache held, such as a proxy from an earlier install.
        service_cache_map.remove(SERVICE_NAME);

        IBinder service = Reflect.on(CLASS_NAME_SERVICE_MANAGER).call("getService",
                SERVICE_NAME).get();
        // With no binder returned, the cache entry stays removed and AlarmManager.sService is left
        // as it was.
        if (service != null) {
            IBinder service_proxy = (IBinder) newProxyInstance(service, new ServiceBinderProxy(service, context, mInject));
            service_cache_map.put(SERVICE_NAME, service_proxy);
            try {
                // A reflection failure here is swallowed, but the binder proxy already stored in
                // sCache stays in place.
                Reflect.on("android.app.AlarmManager").set("sService", Reflect.on(SERVICE_BINDER_STUB_NAME).call("asInterface", service_proxy).get());
            } catch (Exception e) {
                return;
            }

        }
    }



    /**
     * Same lookup as inject() without wrapping; the result is the real interface that the proxy
     * later forwards to.
     */
    private static Object getAlarmManager(Context context) {
        IBinder rawBinder = Reflect.on(CLASS_NAME_SERVICE_MANAGER).call("getService", SERVICE_NAME).get();
        return Reflect.on(SERVICE_BINDER_STUB_NAME).call("asInterface", rawBinder).get();
    }
}

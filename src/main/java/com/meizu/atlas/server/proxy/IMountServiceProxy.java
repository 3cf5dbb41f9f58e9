/*
 * Sends binder calls for the "mount" system service through an IMountServiceHookHandle.
 * getInstance() wraps the interface that IMountService.Stub.asInterface makes from the service
 * binder. install() builds a proxy over that interface, then a binder proxy whose
 * ServiceBinderProxy handler carries it, and stores that binder proxy under "mount" in
 * ServiceManager.sCache. Later lookups through the cache therefore get the hooked binder.
 */
package com.meizu.atlas.server.proxy;

import android.content.Context;
import android.os.IBinder;

import com.meizu.atlas.reflect.Reflect;
import com.meizu.atlas.server.BaseHookHandle;
import com.meizu.atlas.server.DynamicProxy;
import com.meizu.atlas.server.handle.imountservice.IMountServiceHookHandle;

import java.util.Map;

public class IMountServiceProxy extends DynamicProxy {
    private static final String SERVICE_BINDER_STUB_NAME = "android.os.storage.IMountService$Stub";
    private static final String CLASS_NAME_SERVICE_MANAGER = "android.os.ServiceManager";
    /**
     * Key used both for ServiceManager.getService and for the entry in ServiceManager.sCache.
     */
    private static final String SERVICE_NAME = "mount";

    private static IMountServiceProxy sInstance;

    public static IMountServiceProxy getInstance(Context context) {
        if (sInstance == null) {
            synchronized (IAudioServiceProxy.class) {
                if (sInstance == null) {
                    sInstance = new IMountServiceProxy(getIMountService(), context);
                }
            }
        }
        return sInstance;
    }

    private IMountServiceProxy(Object base, Context context) {
        super(base, context);
    }

    @Override
    protected BaseHookHandle createHookHandle(Context context) {
        return new IMountServiceHookHandle(context);
    }

    public static void install(Context context) {
        getInstance(context).inject(context);
    }

    /**
     * When sCache is not a Map, nothing is changed and the interface proxy built here goes unused.
     */
    private void inject(Context context) {
        Object mInject = newProxyInstance(getReal(), this);
        Object service_cache = Reflect.on(CLASS_NAME_SERVICE_MANAGER).get("sCache");

        if (!(service_cache instanceof Map<?, ?>)) {
            return;
        }

        Map<String, IBinder> service_cache_map = (Map<String, IBinder>) service_cache;

        // Removing the entry first makes getService return a freshly fetched binder rather than
        // any proxy left in the cache by an earlier install.
        service_cache_map.remove(SERVICE_NAME);

        IBinder service =
                Reflect.on(CLASS_NAME_SERVICE_MANAGER).call("getService", SERVICE_NAME).get();
        // With no binder returned, the cache entry stays removed and no proxy is stored.
        if (service != null) {
            IBinder service_proxy = (IBinder) newProxyInstance(service, new ServiceBinderProxy(service, context, mInject));
            // Once this put runs, the cache keeps the binder proxy even if the reflection call
            // that follows throws.
            service_cache_map.put(SERVICE_NAME, service_proxy);
            try {
                Reflect.on("android.media.AudioManager").set("sService", Reflect.on(SERVICE_BINDER_STUB_NAME).call("asInterface", SERVICE_NAME).get());
            } catch (Exception e) {
                return;
            }

        }
    }


    /**
     * Same lookup as inject() without wrapping; the proxy forwards calls to this real interface.
     */
    private static Object getIMountService() {
        IBinder rawBinder = Reflect.on(CLASS_NAME_SERVICE_MANAGER).call("getService", SERVICE_NAME).get();
        return Reflect.on(SERVICE_BINDER_STUB_NAME).call("asInterface", rawBinder).get();
    }
}

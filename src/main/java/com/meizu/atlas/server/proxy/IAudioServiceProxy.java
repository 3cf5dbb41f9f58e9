/*
 * Sends calls to the "audio" system service through an AudioServiceHookHandle. getInstance() wraps
 * the interface that IAudioService.Stub.asInterface makes from the service binder. install()
 * builds a proxy over that interface, then a binder proxy whose ServiceBinderProxy handler carries
 * it. That binder proxy replaces the ServiceManager.sCache entry, and an interface made from it
 * goes into AudioManager.sService, so both cached paths reach the hook handle.
 */
package com.meizu.atlas.server.proxy;

import android.content.Context;
import android.os.IBinder;

import com.meizu.atlas.reflect.Reflect;
import com.meizu.atlas.server.BaseHookHandle;
import com.meizu.atlas.server.DynamicProxy;
import com.meizu.atlas.server.handle.audioservice.AudioServiceHookHandle;

import java.util.Map;

public class IAudioServiceProxy extends DynamicProxy {
    private static final String SERVICE_BINDER_STUB_NAME = "android.media.IAudioService$Stub";
    private static final String CLASS_NAME_SERVICE_MANAGER = "android.os.ServiceManager";
    /**
     * Key used both for ServiceManager.getService and for the entry in ServiceManager.sCache.
     */
    private static final String SERVICE_NAME = "audio";


    private static IAudioServiceProxy sInstance;

    public static IAudioServiceProxy getInstance(Context context) {
        if (sInstance == null) {
            synchronized (IAudioServiceProxy.class) {
                if (sInstance == null) {
                    sInstance = new IAudioServiceProxy(getAudioService(), context);
                }
            }
        }
        return sInstance;
    }

    private IAudioServiceProxy(Object base, Context context) {
        super(base, context);
    }

    @Override
    protected BaseHookHandle createHookHandle(Context context) {
        return new AudioServiceHookHandle(context);
    }

    public static void install(Context context) {
        getInstance(context).inject(context);
    }

    /**
     * When sCache is not a Map, the method returns with nothing changed and the interface proxy
     * made here is discarded.
     */
    private void inject(Context context) {
        Object mInject = newProxyInstance(getReal(), this);
        Object service_cache = Reflect.on(CLASS_NAME_SERVICE_MANAGER).get("sCache");

        if (!(service_cache instanceof Map<?, ?>)) {
            return;
        }

        Map<String, IBinder> service_cache_map = (Map<String, IBinder>) service_cache;

        // Dropping the cached binder forces getService to fetch it afresh, so an already wrapped
        // binder from a previous install is not wrapped again.
        service_cache_map.remove(SERVICE_NAME);

        IBinder service =
                Reflect.on(CLASS_NAME_SERVICE_MANAGER).call("getService", SERVICE_NAME).get();
        // With no binder returned, the cache entry stays removed and AudioManager.sService is
        // untouched.
        if (service != null) {
            IBinder service_proxy = (IBinder) newProxyInstance(service, new ServiceBinderProxy(service, context, mInject));
            service_cache_map.put(SERVICE_NAME, service_proxy);
            try {
                // Failure here is swallowed; the binder proxy already put into sCache remains.
                Reflect.on("android.media.AudioManager").set("sService", Reflect.on(SERVICE_BINDER_STUB_NAME).call("asInterface", service_proxy).get());
            } catch (Exception e) {
                return;
            }

        }
    }


    /**
     * Same lookup as inject() but unwrapped; this real interface is what the proxy forwards calls
     * to.
     */
    private static Object getAudioService() {
        IBinder rawBinder = Reflect.on(CLASS_NAME_SERVICE_MANAGER).call("getService", SERVICE_NAME).get();
        return Reflect.on(SERVICE_BINDER_STUB_NAME).call("asInterface", rawBinder).get();
    }
}

package com.meizu.atlas.server.proxy;

import android.content.Context;
import android.os.IBinder;

import com.meizu.atlas.reflect.Reflect;
import com.meizu.atlas.server.BaseHookHandle;
import com.meizu.atlas.server.DynamicProxy;

import java.util.Map;

/**
 * Hooks one service of ServiceManager's binder cache the way IAudioServiceProxy hooks "audio":
 * its cached binder is replaced by a ServiceBinderProxy that hands out the hooked interface.
 */
public abstract class BinderServiceProxy extends DynamicProxy {
    private static final String CLASS_NAME_SERVICE_MANAGER = "android.os.ServiceManager";

    private final String mServiceName;

    protected BinderServiceProxy(String serviceName, String stubName, Context context) {
        super(getService(serviceName, stubName), context);
        mServiceName = serviceName;
    }

    /**
     * No hook handle unless a subclass makes one: then every call passes through.
     */
    @Override
    protected BaseHookHandle createHookHandle(Context context) {
        return null;
    }

    /**
     * A missing or non-Map sCache leaves everything unhooked; an unavailable service leaves its
     * entry removed.
     */
    protected void inject(Context context) {
        Object mInject = newProxyInstance(getReal(), this);
        Object service_cache = Reflect.on(CLASS_NAME_SERVICE_MANAGER).get("sCache");
        if (!(service_cache instanceof Map<?, ?>)) {
            return;
        }

        Map<String, IBinder> service_cache_map = (Map<String, IBinder>) service_cache;
        service_cache_map.remove(mServiceName);

        IBinder service = Reflect.on(CLASS_NAME_SERVICE_MANAGER).call("getService", mServiceName).get();
        if (service != null) {
            IBinder service_proxy = (IBinder) newProxyInstance(service, new ServiceBinderProxy(service, context, mInject));
            service_cache_map.put(mServiceName, service_proxy);
        }
    }

    /**
     * Real object: the raw binder converted with the service's Stub.asInterface.
     */
    private static Object getService(String serviceName, String stubName) {
        IBinder binder = Reflect.on(CLASS_NAME_SERVICE_MANAGER).call("getService", serviceName).get();
        return Reflect.on(stubName).call("asInterface", binder).get();
    }
}

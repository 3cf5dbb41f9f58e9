/*
 * Routes calls to the in-process location system service through a proxy. getInstance builds one
 * instance around the service interface obtained from the binder registered as "location". install
 * then builds an interface proxy with this object passed as its handler, drops the "location"
 * entry from ServiceManager's static sCache map, fetches the binder again and caches a
 * replacement. That replacement is either a ServiceBinderProxy-backed binder wrapper or, for the
 * wrapper class named by ZTE_SERVICE_NAME, the same binder with its interface field overwritten.
 * createHookHandle supplies a LocationManagerHookHandle for the host context.
 */
package com.meizu.atlas.server.proxy;

import android.content.Context;
import android.os.IBinder;
import android.util.Log;

import com.meizu.atlas.reflect.Reflect;
import com.meizu.atlas.server.BaseHookHandle;
import com.meizu.atlas.server.DynamicProxy;
import com.meizu.atlas.server.handle.locationmanager.LocationManagerHookHandle;

import java.util.Map;

public class LocationManagerProxy extends DynamicProxy {
    private static final String TAG = LocationManagerProxy.class.getSimpleName();
    private static final String CLASS_NAME_SERVICE_MANAGER = "android.os.ServiceManager";
    private static final String SERVICE_BINDER_STUB_NAME = "android.location.ILocationManager$Stub";
    private static final String SERVICE_NAME = "location";
    /**
     * Class name matched exactly against the binder's runtime class, and the field of that class
     * which holds the service interface.
     */
    private static final String ZTE_SERVICE_NAME = "com.zte.ZTESecurity.ZTELocationManager";
    private static final String ZTE_SERVICE_PROXY = "mILocationManager";

    private static LocationManagerProxy sInstance;

    /**
     * Lazy singleton: the first call decides the wrapped service and context, and later calls
     * ignore their context argument.
     */
    public static LocationManagerProxy getInstance(Context context) {
        if (sInstance == null) {
            synchronized (LocationManagerProxy.class) {
                if (sInstance == null) {
                    sInstance = new LocationManagerProxy(getLocationManager(), context);
                }
            }
        }

        return sInstance;
    }

    private LocationManagerProxy(Object real, Context context) {
        super(real, context);
    }

    @Override
    protected BaseHookHandle createHookHandle(Context hostContext) {
        return new LocationManagerHookHandle(hostContext);
    }

    public static void install(Context hostContext) {
        LocationManagerProxy.getInstance(hostContext).inject(hostContext);
    }

    private void inject(Context hostContext) {

        // The same interface proxy is installed on whichever branch below is taken.
        Object locationManagerProxy = DynamicProxy.newProxyInstance(getReal(), this);

        // If sCache is not a Map, nothing is replaced and the method simply returns.
        Object serviceCache = Reflect.on(CLASS_NAME_SERVICE_MANAGER).get("sCache");
        if (serviceCache instanceof Map) {
            Map serviceCacheMap = (Map) serviceCache;
            // Replace Binder proxy for location
            serviceCacheMap.remove(SERVICE_NAME);
            // ServiceManager.getService consults sCache first, so removing the entry beforehand
            // makes it return the binder from the service manager rather than a wrapper left by an
            // earlier install.
            IBinder realServiceBinder = Reflect.on(CLASS_NAME_SERVICE_MANAGER)
                    .call("getService", SERVICE_NAME)
                    .get();
            // With no binder the cache entry stays removed and nothing is put back.
            if (realServiceBinder != null) {
                // The wrapper binder is patched in place: its field now points at the interface
                // proxy, and the wrapper itself goes back into the cache.
                if (isZTESecurity(realServiceBinder)) {
                    Reflect.on(realServiceBinder).set(ZTE_SERVICE_PROXY, locationManagerProxy);
                    serviceCacheMap.put(SERVICE_NAME, realServiceBinder);
                } else {
                    // Other binders are wrapped in a proxy handled by ServiceBinderProxy, which
                    // receives the real binder, the host context and the interface proxy; later
                    // cache lookups for "location" get this wrapper.
                    IBinder binderProxy = (IBinder) DynamicProxy.newProxyInstance(realServiceBinder,
                            new ServiceBinderProxy(realServiceBinder, hostContext, locationManagerProxy));
                    serviceCacheMap.put(SERVICE_NAME, binderProxy);
                }
            }
        }
    }

    /**
     * Prefers the interface held inside the wrapper binder; otherwise converts the raw binder with
     * ILocationManager.Stub.asInterface. A null binder skips the wrapper check and goes to
     * asInterface unchanged.
     */
    private static Object getLocationManager() {
        IBinder realServiceBinder = Reflect.on(CLASS_NAME_SERVICE_MANAGER)
                .call("getService", SERVICE_NAME)
                .get();

        Object object = getZTESecurity(realServiceBinder);
        if (object != null) {
            return object;
        }

        return Reflect.on(SERVICE_BINDER_STUB_NAME)
                .call("asInterface", realServiceBinder)
                .get();
    }

    /**
     * Exact runtime class name comparison, so subclasses do not match; the argument must not be
     * null.
     */
    private static boolean isZTESecurity(Object that) {
        return that.getClass().getName().equals(ZTE_SERVICE_NAME);
    }

    /**
     * Returns null when the binder is null, belongs to another class, or the field read throws.
     * The failure is only logged at info level, so getLocationManager falls back to asInterface.
     */
    private static Object getZTESecurity(IBinder binder) {
        Object service = null;
        if (binder != null) {
            try {
                String name = binder.getClass().getName();
                if (ZTE_SERVICE_NAME.equals(name)) {
                    service = Reflect.on(binder).get(ZTE_SERVICE_PROXY);
                }
            } catch (Exception e) {
                Log.i(TAG, "getZTESecurity FAIL", e);
            }
        }
        return service;
    }

}

/*
 * Hooks the "iphonesubinfo" service with an IPhoneSubInfoHandle and handles two binder shapes. On
 * stock systems it wraps the interface from IPhoneSubInfo.Stub.asInterface. install() then stores
 * a binder proxy carrying an interface proxy in ServiceManager.sCache. A vendor binder whose class
 * name matches a constant here instead keeps the interface in one of its own fields. In that case
 * getInstance() wraps the field's value, and install() writes the interface proxy into that field
 * while leaving the original binder in the cache.
 */
package com.meizu.atlas.server.proxy;

import android.content.Context;
import android.os.IBinder;
import android.util.Log;

import com.meizu.atlas.reflect.Reflect;
import com.meizu.atlas.server.BaseHookHandle;
import com.meizu.atlas.server.DynamicProxy;
import com.meizu.atlas.server.handle.iphonesubinfo.IPhoneSubInfoHandle;

import java.util.Map;

public class IPhoneSubInfoProxy extends DynamicProxy {
    private static final String TAG = "IPhoneSubInfoProxy";

    private static final String SERVICE_BINDER_STUB_NAME =
            "com.android.internal.telephony.IPhoneSubInfo$Stub";
    /**
     * Class name of a vendor binder that keeps the interface in its own field, named by the next
     * constant.
     */
    private static final String ZTE_SERVICE_NAME = "com.zte.ZTESecurity.ZTEPhoneSubInfo";
    /**
     * Field of that vendor binder that holds the interface; it is read by getZTESecurity and
     * overwritten by inject().
     */
    private static final String ZTE_SERVICE_PROXY = "mIPhoneSubInfo";

    private static final String CLASS_NAME_SERVICE_MANAGER = "android.os.ServiceManager";
    private static final String SERVICE_NAME = "iphonesubinfo";


    private static IPhoneSubInfoProxy sInstance;

    public static IPhoneSubInfoProxy getInstance(Context context) {
        if (sInstance == null) {
            synchronized (IPhoneSubInfoProxy.class) {
                if (sInstance == null) {
                    sInstance = new IPhoneSubInfoProxy(getIPhoneSubInfoManager(), context);
                }
            }
        }
        return sInstance;
    }

    private IPhoneSubInfoProxy(Object base, Context context) {
        super(base, context);
    }

    @Override
    protected BaseHookHandle createHookHandle(Context context) {
        return new IPhoneSubInfoHandle(context);
    }

    public static void install(Context context) {
        getInstance(context).inject(context);
    }

    /**
     * When sCache is not a Map, nothing is changed and the interface proxy built here is dropped.
     */
    private void inject(Context context) {
        Object mInject = newProxyInstance(getReal(), this);
        Object service_cache = Reflect.on(CLASS_NAME_SERVICE_MANAGER).get("sCache");

        if (!(service_cache instanceof Map<?, ?>)) {
            return;
        }

        Map<String, IBinder> service_cache_map = (Map<String, IBinder>) service_cache;

        // Removing the entry forces getService to fetch the binder again instead of returning a
        // cached, possibly already wrapped one.
        service_cache_map.remove(SERVICE_NAME);

        IBinder service =
                Reflect.on(CLASS_NAME_SERVICE_MANAGER).call("getService", SERVICE_NAME).get();
        // With no binder returned, the cache entry simply stays removed.
        if (service != null) {
            //判断是否是中兴定制的ZTESecurity，中兴定制的ZTESecurity手机上的代码转换方式和原生的不一样
            if(isZTESecurity(service)){
                // The vendor binder is reused as is; only its inner field now points at the
                // interface proxy, so calls that go through that field reach the hook handle.
                Reflect.on(service).set(ZTE_SERVICE_PROXY, mInject);
                service_cache_map.put(SERVICE_NAME, service);
                return;

                //处理原生系统
            }else{
                // Stock path: only sCache changes, and no static interface field is updated.
                IBinder service_proxy = (IBinder) newProxyInstance(service, new ServiceBinderProxy(service, context, mInject));
                service_cache_map.put(SERVICE_NAME, service_proxy);

            }
        }
    }

    /**
     * For the vendor binder, the real object is the interface in its field, so getReal() later
     * refers to that inner object; otherwise asInterface on the raw binder is used, as for other
     * services.
     */
    private static Object getIPhoneSubInfoManager() {
        IBinder rawBinder = Reflect.on(CLASS_NAME_SERVICE_MANAGER).call("getService", SERVICE_NAME).get();
        Object zteSecurity = getZTESecurity(rawBinder);
        if (zteSecurity != null) {
            return zteSecurity;
        }
        return Reflect.on(SERVICE_BINDER_STUB_NAME).call("asInterface", rawBinder).get();
    }

    private static boolean isZTESecurity(Object service) {
        return service.getClass().getName().equals(ZTE_SERVICE_NAME);
    }

    /**
     * Returns null for a null binder, a binder of any other class, or a failed field read
     * (logged), and the caller then falls back to asInterface.
     */
    private static Object getZTESecurity(IBinder rawBinder) {
        if (rawBinder != null) {
            try {
                if (ZTE_SERVICE_NAME.equals(rawBinder.getClass().getName())) {
                    return Reflect.on(rawBinder).get(ZTE_SERVICE_PROXY);
                }
            } catch (Exception e) {
                Log.i(TAG, "getZTESecurity FAIL",e);
            }
        }
        return null;
    }

}

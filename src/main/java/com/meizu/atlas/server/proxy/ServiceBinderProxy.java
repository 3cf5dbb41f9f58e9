package com.meizu.atlas.server.proxy;

import android.content.Context;
import android.os.IBinder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Handler of a proxied service binder: queryLocalInterface hands out the hooked interface, so
 * Stub.asInterface on this binder gives the hook; every other call goes to the real binder.
 */
public class ServiceBinderProxy implements InvocationHandler {

    private final IBinder mBinder;
    private final Object mHookedInterface;

    public ServiceBinderProxy(IBinder binder, Context hostContext, Object hookedInterface) {
        mBinder = binder;
        mHookedInterface = hookedInterface;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if ("queryLocalInterface".equals(method.getName())) {
            return mHookedInterface;
        }
        try {
            return method.invoke(mBinder, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }
}

/*
 * Routes every call made on an interface proxy to one wrapped real object, optionally through a
 * hook handler picked for each method. A subclass supplies the hook table through
 * createHookHandle, and the static newProxyInstance helpers build the java.lang.reflect.Proxy that
 * sends calls to invoke. While a current plugin apk is set and a hook table exists, a method with
 * a registered handler goes to that handler and every other call goes straight to the real object.
 * setReal swaps the target for later calls.
 */
package com.meizu.atlas.server;

import android.content.Context;

import com.meizu.atlas.server.pm.PluginApkManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public abstract class DynamicProxy implements InvocationHandler {

    /**
     * The real object that calls reach; invoke passes this value on and ignores its own proxy
     * argument.
     */
    private Object mOrigin;

    protected BaseHookHandle mHookHandles;

    protected abstract BaseHookHandle createHookHandle(Context context);

    /**
     * createHookHandle runs inside this constructor, before a subclass's own field initializers,
     * so an implementation cannot rely on subclass fields; mOrigin is already set when it runs.
     */
    protected DynamicProxy(Object origin, Context context) {
        mOrigin = origin;
        mHookHandles = createHookHandle(context);
    }

    public static Object newProxyInstance(ClassLoader loader, Class<?>[] interfaces, DynamicProxy invocationHandler) {
        return Proxy.newProxyInstance(loader, interfaces, invocationHandler);
    }

    public static Object newProxyInstance(Object origin, DynamicProxy invocationHandler) {
        if (origin == null) return null;
        // Only the interfaces that the origin's class declares directly are used, not those of its
        // superclasses, so the proxy can be cast only to those.
        return newProxyInstance(origin.getClass().getClassLoader(), origin.getClass().getInterfaces(), invocationHandler);
    }

    public static Object newProxyInstance(ClassLoader loader, Class<?>[] interfaces, InvocationHandler invocationHandler) {
        return Proxy.newProxyInstance(loader, interfaces, invocationHandler);
    }

    public static Object newProxyInstance(Object origin, InvocationHandler invocationHandler) {
        if (origin == null) return null;
        return newProxyInstance(origin.getClass().getClassLoader(), origin.getClass().getInterfaces(), invocationHandler);
    }

    /**
     * An exception thrown by the real implementation reaches the caller as itself, not wrapped by
     * reflection.
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            return onInvoke(mOrigin, method, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }

    private Object onInvoke(Object origin, Method method, Object[] args) throws Throwable {
        method.setAccessible(true);

        if (!isEnable()) {
            return method.invoke(origin, args);
        } else {
            try {
                // Looked up on every call; a null handler means the method is not hooked and goes
                // straight to the real object.
                HookedMethodHandler handler = mHookHandles.getHookedMethodHandler(method);
                if (handler != null) {
                    return handler.doHookInner(mOrigin, method, args);
                } else {
                    return method.invoke(mOrigin, args);
                }
            } catch (InvocationTargetException e) {
                throw e;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    private boolean isEnable() {
        return PluginApkManager.getCurrentApkInfo() != null && mHookHandles != null;
    }

    public void setReal(Object origin) {
        mOrigin = origin;
    }

    public Object getReal() {
        return mOrigin;
    }
}

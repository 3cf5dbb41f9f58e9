/*
 * Replaces the os object that libcore calls go through with a dynamic proxy handled by
 * LibCoreHookHandle. getLibCoreOs() finds the real os object under one of two layouts and records
 * the object that owns its os field in sLibCoreOsParent. install() builds a proxy that implements
 * every interface gathered from the real object's class and its superclasses, then writes it into
 * that owner's os field. The owner is recorded only while the single instance is constructed and
 * is cleared after the first write, so later installs find it null.
 */
package com.meizu.atlas.server.proxy;

import android.content.Context;
import android.util.Log;

import com.meizu.atlas.reflect.Reflect;
import com.meizu.atlas.reflect.ReflectException;
import com.meizu.atlas.server.BaseHookHandle;
import com.meizu.atlas.server.DynamicProxy;
import com.meizu.atlas.server.handle.LibCoreHookHandle;

import java.util.ArrayList;
import java.util.List;

public class LibCoreProxy extends DynamicProxy {

    private static final String LIBCORE_CLASS_NAME = "libcore.io.Libcore";

    private static final String TAG = "LibCoreProxy";

    private static LibCoreProxy sInstance;
    
    /**
     * Shared between lookup and install: it is set by getLibCoreOs1/2 and read then cleared by
     * setLibCoreOs.
     */
    private static Object sLibCoreOsParent;

    public LibCoreProxy(Object base, Context context) {
        super(base, context);
    }

    public static LibCoreProxy getInstance(Context context) {
        if (sInstance == null) {
            synchronized (LibCoreProxy.class) {
                if (sInstance == null) {
                    sInstance = new LibCoreProxy(getLibCoreOs(), context);
                }
            }
        }
        return sInstance;
    }
    
    public static void install(Context context){
        getInstance(context).inject();
    }

    @Override
    protected BaseHookHandle createHookHandle(Context context) {
        return new LibCoreHookHandle(context);
    }
    
    private void inject(){
        // The proxy is defined in the real object's class loader so the collected interfaces
        // resolve the same way they do for that class.
        Class<?> clsCore = getReal().getClass();

        setLibCoreOs(newProxyInstance(clsCore.getClassLoader(),
                getAllInterfaces(clsCore), this));
    }

    /**
     * The finally block clears the recorded owner whether the write succeeds or is only logged.
     */
    private void setLibCoreOs(Object os) {
        try {
            Reflect.on(sLibCoreOsParent).set("os", os);
        } catch (Exception e) {
            Log.w("setLibCoreOs", e);
        } finally {
            sLibCoreOsParent = null;
        }

    }

    /**
     * Layout where Libcore.os is itself a wrapper with its own os field: the inner object is the
     * real one, and the wrapper becomes the owner.
     */
    private static Object getLibCoreOs1() throws ReflectException {
        sLibCoreOsParent = Reflect.on(LIBCORE_CLASS_NAME).get("os");
        return Reflect.on(sLibCoreOsParent).get("os");
    }

    /**
     * Fallback layout: os is read one level down, from the Libcore target itself, which then
     * becomes the owner.
     */
    private static Object getLibCoreOs2() throws ReflectException {
        sLibCoreOsParent = Reflect.on(LIBCORE_CLASS_NAME).get();
        return Reflect.on(sLibCoreOsParent).get("os");
    }

    /**
     * Any failure in the first layout triggers the second; an exception from the fallback is not
     * caught here and escapes getInstance.
     */
    private static Object getLibCoreOs() {

        Object os = null;
        try {
            os = getLibCoreOs1();
        } catch (Exception e) {
            os = getLibCoreOs2();
        }
        return os;
    }

    /**
     * Collects interfaces declared directly by the class and by each superclass, keeping
     * first-seen order and skipping duplicates; interfaces reached only by extending another
     * interface are not added. Example: class C implements A and extends B, which implements A and
     * D, giving [A, D].
     */
    private Class<?>[] getAllInterfaces(Class<?> clazz) {
        List<Class<?>> holding = new ArrayList<Class<?>>();
        Class<?>[] currentInterface = clazz.getInterfaces();
        for (Class<?> interfaceClass : currentInterface) {
            if (!holding.contains(interfaceClass)) {
                holding.add(interfaceClass);
            }
        }
        Class<?> superclass = clazz.getSuperclass();
        while (superclass != null) {
            currentInterface = superclass.getInterfaces();
            for (Class<?> interfaceClass : currentInterface) {
                if (!holding.contains(interfaceClass)) {
                    holding.add(interfaceClass);
                }
            }
            superclass = superclass.getSuperclass();
        }
        return holding.toArray(new Class[holding.size()]);
    }

}

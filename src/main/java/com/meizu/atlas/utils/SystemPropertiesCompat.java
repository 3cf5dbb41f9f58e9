/*
 * Reads Android system properties through the hidden android.os.SystemProperties class by
 * reflection.
 */
package com.meizu.atlas.utils;

import android.util.Log;

import com.meizu.atlas.reflect.Reflect;

import java.lang.reflect.InvocationTargetException;

public class SystemPropertiesCompat {

    /**
     * Loaded by name on first use and cached for later lookups.
     */
    private static Class<?> sClass = null;

    private static Class getInstance() throws ClassNotFoundException {
        if (sClass == null) {
            sClass = Class.forName("android.os.SystemProperties");
        }
        return sClass;
    }

    private static String getInner(String property, String defaultValue) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException {
        return Reflect.on(getInstance()).call("get", property, defaultValue).get();
    }

    /**
     * Any exception, such as a missing class or method, is logged and defaultValue is returned; an
     * unset property also yields the default from SystemProperties.get.
     */
    public static String get(String property, String defaultValue) {
        try {
            return getInner(property, defaultValue);
        } catch (Exception e) {
            Log.w("getInner", e);
        }
        return defaultValue;
    }

}

package com.meizu.atlas.hook;

import android.util.Log;

import java.lang.reflect.Field;

/**
 * Rewrites the private "parent" field of java.lang.ClassLoader through reflection. Any failure is
 * only logged.
 */
public class ClassLoaderHacker {
    private static final String CLASS_LOADER_CLASS_NAME = "java.lang.ClassLoader";

    //将newParent这个classLoader变成原有的classLoader的parent
    public static void insertParent(ClassLoader origin, Object newParent) {
        try {
            Class<?> hookedClassLoaderClazz = Class.forName(CLASS_LOADER_CLASS_NAME);
            // The old parent is read before it is overwritten, turning origin -> P into origin ->
            // newParent -> P. newParent must be a ClassLoader; otherwise the second set throws
            // after origin already points at it.
            ClassLoader originParent = origin.getParent();
            //将原来的parent替换为newParent
            Field parentField = hookedClassLoaderClazz.getDeclaredField("parent");
            parentField.setAccessible(true);
            parentField.set(origin, newParent);
            //将原有的parentClassLoader作为新增的classLoader的Parent
            parentField.set(newParent, originParent);
        } catch (Exception e) {
            Log.w("insertParent", e);
        }
    }

    public static void setParent(Object classLoader, Object newParent) {
        try {
            Class<?> classLoaderClazz = Class.forName(CLASS_LOADER_CLASS_NAME);
            //将原来的parent替换为newParent
            Field parentField = classLoaderClazz.getDeclaredField("parent");
            parentField.setAccessible(true);
            parentField.set(classLoader, newParent);
        } catch (Exception e) {
            Log.w("setParent", e);
        }
    }

}

/*
 * Wraps the hidden ActivityThread through Reflect. Static methods reach the class and its static
 * members, and an instance holds this process's current ActivityThread for instance calls. A
 * class, method or field that can't be reached surfaces as ReflectException, thrown from
 * Reflect.on(String), call or set.
 */
package com.meizu.atlas.app;

import android.content.pm.ApplicationInfo;

import com.meizu.atlas.reflect.Reflect;

/**
 * Reaches the hidden android.app.ActivityThread of this process.
 */
public class ActivityThreadCompat {
    /**
     * Looked up by name on each activityThreadClass call, so every static helper here resolves the
     * class again.
     */
    private static final String CLASS_NAME_ACTIVITY_THREAD = "android.app.ActivityThread";

    /**
     * Never null: currentActivityThread only builds a wrapper when the framework returned an
     * object.
     */
    private final Object mActivityThread;

    private ActivityThreadCompat(Object activityThread) {
        mActivityThread = activityThread;
    }

    /**
     * Null when this thread's process has no ActivityThread.
     */
    public static ActivityThreadCompat currentActivityThread() {
        Object activityThread = getRealActivityThread();
        return activityThread == null ? null : new ActivityThreadCompat(activityThread);
    }

    public static Object getRealActivityThread() {
        // Reflect.on with a Class reflects on static members, so currentActivityThread runs as a
        // static method; its result may be null.
        return Reflect.on(activityThreadClass()).call("currentActivityThread").get();
    }

    public static Class<?> activityThreadClass() {
        return Reflect.on(CLASS_NAME_ACTIVITY_THREAD).get();
    }

    /**
     * The LoadedApk that ActivityThread keeps for the package, made on first use.
     */
    public Object getPackageInfoNoCheck(ApplicationInfo applicationInfo, Object compatibilityInfo) {
        // Runs on the held instance, not the class, so it needs a wrapper made by
        // currentActivityThread.
        return Reflect.on(mActivityThread).call("getPackageInfoNoCheck", applicationInfo, compatibilityInfo).get();
    }

    /**
     * The process-wide IPackageManager.
     */
    public static Object getPackageManager() {
        // A static call on the class; the result is returned as a plain Object.
        return Reflect.on(activityThreadClass()).call("getPackageManager").get();
    }

    public static void setPackageManager(Object packageManager) {
        // Overwrites the static sPackageManager field that ActivityThread keeps.
        Reflect.on(activityThreadClass()).set("sPackageManager", packageManager);
    }
}

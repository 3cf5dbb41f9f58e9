/*
 * Answers IPackageManager queries about plugin packages from PluginApkManager. init registers one
 * shared PluginQuery for each name in PLUGIN_QUERIES, and PluginQuery.beforeInvoke asks answer(),
 * which picks the PluginApkManager call by method name. A non-null answer becomes the faked
 * result, while null lets the real package manager run. List queries go through asResult, which
 * turns an empty list into null and wraps a list in a ParceledListSlice when the declared return
 * type is not List.
 */
package com.meizu.atlas.server.handle.packagemanager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ParceledListSlice;
import android.content.pm.ResolveInfo;

import com.meizu.atlas.server.BaseHookHandle;
import com.meizu.atlas.server.HookedMethodHandler;
import com.meizu.atlas.server.pm.PluginApkManager;

import java.lang.reflect.Method;
import java.util.List;

/**
 * IPackageManager answers plugin packages from PluginApkManager; a call that finds nothing of a
 * plugin goes to the real package manager.
 */
public class PackageManagerHookHandle extends BaseHookHandle {

    /**
     * Every name here needs its own case in answer(); a name without one falls to the default
     * branch and is handled as queryIntentContentProviders.
     */
    private static final String[] PLUGIN_QUERIES = {"getPackageInfo", "getApplicationInfo",
            "getActivityInfo", "getReceiverInfo", "getServiceInfo", "getProviderInfo",
            "resolveIntent", "resolveService", "resolveContentProvider", "queryIntentActivities",
            "queryIntentReceivers", "queryIntentServices", "queryIntentContentProviders"};

    public PackageManagerHookHandle(Context hostContext) {
        super(hostContext);
    }

    @Override
    protected void init() {
        // A single handler serves all names; doHookInner is synchronized, so calls through it run
        // one at a time.
        HookedMethodHandler handler = new PluginQuery(mHostContext);
        for (String name : PLUGIN_QUERIES) {
            sHookedMethodHandlers.put(name, handler);
        }
    }

    private static class PluginQuery extends HookedMethodHandler {

        PluginQuery(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args) throws Throwable {
            Object answer = answer(method, args);
            // Null means nothing of a plugin matched, so the real method is invoked with unchanged
            // args.
            if (answer == null) {
                return super.beforeInvoke(receiver, method, args);
            }
            setFakedResult(answer);
            return true;
        }

        /**
         * Each of these calls takes its flags second to last (a long from Android T on).
         */
        private static Object answer(Method method, Object[] args) {
            PluginApkManager pm = PluginApkManager.getInstance();
            // Number takes both the int and the long form of flags. For getPackageInfo(name,
            // flags, userId), args.length is 3, so flags is read from index 1.
            int flags = ((Number) args[args.length - 2]).intValue();
            switch (method.getName()) {
                case "getPackageInfo":
                case "getApplicationInfo":
                    // Both cases scan the installed plugin packages and match packageName against
                    // args[0]; getApplicationInfo returns the match's applicationInfo instead.
                    List<PackageInfo> packages = pm.getInstalledPackages(flags);
                    for (int i = 0; packages != null && i < packages.size(); i++) {
                        if (packages.get(i).packageName.equals(args[0])) {
                            return "getPackageInfo".equals(method.getName()) ? packages.get(i) : packages.get(i).applicationInfo;
                        }
                    }
                    // No plugin with that name: null, so the real package manager answers.
                    return null;
                case "getActivityInfo":
                    return pm.getActivityInfo((ComponentName) args[0], flags);
                case "getReceiverInfo":
                    return pm.getReceiverInfo((ComponentName) args[0], flags);
                case "getServiceInfo":
                    return pm.getServiceInfo((ComponentName) args[0], flags);
                case "getProviderInfo":
                    return pm.getProviderInfo((ComponentName) args[0], flags);
                case "resolveIntent":
                    // args[1] is passed on as the resolved type, unchanged.
                    return pm.resolveIntent((Intent) args[0], (String) args[1], flags);
                case "resolveService":
                    return pm.resolveService((Intent) args[0], (String) args[1], flags);
                case "resolveContentProvider":
                    return pm.resolveContentProvider((String) args[0], flags);
                case "queryIntentActivities":
                    return asResult(method, pm.queryIntentActivities((Intent) args[0], (String) args[1], flags));
                case "queryIntentReceivers":
                    return asResult(method, pm.queryIntentReceivers((Intent) args[0], (String) args[1], flags));
                case "queryIntentServices":
                    return asResult(method, pm.queryIntentServices((Intent) args[0], (String) args[1], flags));
                default:
                    // Of the registered names only queryIntentContentProviders is left, so it
                    // takes the default branch.
                    return asResult(method, pm.queryIntentContentProviders((Intent) args[0], (String) args[1], flags));
            }
        }

        /**
         * Null for no match; otherwise the list as the method returns it (a ParceledListSlice
         * from Android N on).
         */
        private static Object asResult(Method method, List<ResolveInfo> list) {
            // An empty plugin result counts as no match, so the real package manager still gets to
            // answer.
            if (list == null || list.isEmpty()) {
                return null;
            }
            // Compares the declared return type exactly: a method declared to return List gets the
            // list itself, any other gets a ParceledListSlice wrapping it.
            return method.getReturnType() == List.class ? list : new ParceledListSlice<ResolveInfo>(list);
        }
    }
}

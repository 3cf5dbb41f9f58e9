/*
 * Keeps one process-wide registry of plugin APKs that are loaded from file paths, and answers
 * package-manager-style queries against them. loadPluginApk creates a PluginApkInfo for each path
 * in mInfoMap, parses the APK into mPluginCache by package name, makes that plugin current and
 * posts its application creation to the main thread. Every intent, package, permission and
 * component query reads only mPluginCache, so a plugin whose parsing threw is registered and
 * current but invisible to those queries. isPluginPackage compares against the current plugin
 * alone. Query failures are logged and become null results.
 */
package com.meizu.atlas.server.pm;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.meizu.atlas.app.PluginInstrumentation;
import com.meizu.atlas.reflect.Reflect;
import com.meizu.atlas.server.pm.parser.IntentMatcher;
import com.meizu.atlas.server.pm.parser.PluginPackageParser;
import com.meizu.atlas.utils.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class PluginApkManager {

    private static final String TAG = PluginApkManager.class.getSimpleName();


    private Context mHostContext;

    /**
     * Keyed by APK path, one entry per path; nothing here removes entries, so a path is parsed at
     * most once per process.
     */
    private final Map<String, PluginApkInfo> mInfoMap = new ConcurrentHashMap<String, PluginApkInfo>();
    /**
     * Set only when a path is loaded for the first time; reloading an already known path does not
     * make it current again.
     */
    private PluginApkInfo mCurrentApkInfo;
    /**
     * Keyed by parsed package name, not by path, so a second APK with the same package name
     * replaces the first parser here while both paths stay in mInfoMap.
     */
    private Map<String, PluginPackageParser> mPluginCache = Collections.synchronizedMap(new HashMap<String, PluginPackageParser>(4));

    private final Object mLock = new Object();


    private static PluginApkManager sInstance;

    private AtomicBoolean mHasLoadedOk = new AtomicBoolean(false);

    /**
     * Lazily creates the single instance on first call; getCurrentApkInfo returns null until this
     * has run.
     */
    public static PluginApkManager getInstance() {
        if (sInstance == null) {
            sInstance = new PluginApkManager();
        }
        return sInstance;
    }

    private PluginApkManager(){

    }

    /**
     * Overwrites the host context on every call; loadPluginApk calls this with the application
     * context each time it runs.
     */
    public void init(Context context) {
        mHostContext = context;
    }


    public static PluginApkInfo getCurrentApkInfo() {
        if(sInstance != null) {
            return sInstance.mCurrentApkInfo;
        }
        return null;
    }

    public void setCurrentApkInfo(PluginApkInfo info) {
        mCurrentApkInfo = info;
    }


    /**
     * Passing a null intent makes startActivity build an explicit intent for the plugin's main
     * activity.
     */
    public static void startMainActivity(final Context ctx,
                                         final String packageFilePath) {
        startActivity(ctx, null, packageFilePath);
    }

    public static void startActivity(final Context ctx, final Intent intent,
                                     final String packageFilePath) {
        // A non-Activity context gets a toast from checkActivityContext, and an empty path is
        // ignored silently; in both cases nothing is loaded.
        if (!checkActivityContext(ctx) || TextUtils.isEmpty(packageFilePath)) {
            return;
        }
        // Loading and launching both happen inside this main-thread task, so the plugin is parsed
        // before startActivity is called.
        ThreadUtils.doOnMainThread(new Runnable() {
            @Override
            public void run() {
                PluginApkInfo info = loadPluginApk(ctx, packageFilePath);
                Intent i = intent;
                // A caller-supplied intent is used unchanged; only a missing one is replaced by
                // the package name plus main activity class of the loaded plugin.
                if (i == null) {
                    i = new Intent();
                    i.setClassName(info.getPackageName(),
                            info.getMainActivityClassName());
                }
                ctx.startActivity(i);
            }
        });
    }


    /**
     * Returns null only for a null path; otherwise returns the cached info for the path or a newly
     * created one. For example, loading path A, then B, then A again leaves B current, because the
     * third call finds A in mInfoMap and skips parsing, setCurrentApkInfo and makeApplication.
     */
    public static PluginApkInfo loadPluginApk(Context context, String apkPath) {
        if (apkPath == null) {
            return null;
        }

        PluginApkManager manager = PluginApkManager.getInstance();
        manager.init(context.getApplicationContext());

        PluginApkInfo info = manager.getLoadedApkInfo(apkPath);
        if (info == null) {
            // createApkInfo runs outside the try block, so an exception from its load() reaches
            // the caller and nothing is registered for the path.
            info = manager.createApkInfo(context.getApplicationContext(), apkPath);
            // A parse failure is only logged: the info is still returned and made current, but
            // without a mPluginCache entry the query methods and getActivityInfo cannot find its
            // components.
            try {
                PluginPackageParser pkg = new PluginPackageParser(
                        context.getApplicationContext(), info,
                        new File(apkPath));
                manager.mPluginCache.put(pkg.getPackageName(), pkg);
            } catch (Exception e) {
                Log.w(TAG, e);
            }
            manager.setCurrentApkInfo(info);
            // The task makes this path's plugin's application, even if another plugin has become
            // current before it runs.
            ThreadUtils.doOnMainThread(new Runnable() {
                @Override
                public void run() {
                    manager.makeApplication(manager.getLoadedApkInfo(apkPath));
                }
            });
        }
        return info;
    }

    /**
     * Re-checks the map before creating; load() runs before the put, so a failed load leaves no
     * entry and a later call retries.
     */
    private PluginApkInfo createApkInfo(Context context, String path) {
        PluginApkInfo data = getLoadedApkInfo(path);

        if (data == null) {
            data = new PluginApkInfo();
            data.apkPath = path;
            data.context = context;
            data.load();
            mInfoMap.put(path, data);
        }
        return data;
    }

    private void makeApplication(PluginApkInfo info) {
        // Uses reflection to call makeApplication on the plugin's loadedApk, passing false and the
        // instrumentation instance for the host context.
        Reflect.on(info.loadedApk).call("makeApplication", false, PluginInstrumentation.getInstance(mHostContext));
    }


    private PluginApkInfo getLoadedApkInfo(String path) {
        // The isEmpty shortcut returns the same null that get would return for an empty map.
        if(mInfoMap.isEmpty()){
            return null;
        }
        return mInfoMap.get(path);
    }

    /**
     * Only the current plugin counts: after loading A then B, isPluginPackage of A's package name
     * is false. A null name is also false, because equals(null) is false.
     */
    public static boolean isPluginPackage(String pkgName) {
        PluginApkInfo currentInfo = PluginApkManager.getCurrentApkInfo();
        if (currentInfo != null) {
            return currentInfo.getPackageName().equals(pkgName);
        }
        return false;
    }

    public static boolean isPluginPackage(ComponentName cmp) {
        return cmp == null ? false : isPluginPackage(cmp.getPackageName());
    }


    /**
     * Collects matches from every parsed plugin and lets IntentMatcher.findBest choose one;
     * returns null both when nothing matches and when matching throws.
     */
    public ResolveInfo resolveIntent(Intent intent, String resolvedType, int flags) {
        try {
            List<ResolveInfo> list = IntentMatcher.resolveIntent(mHostContext, mPluginCache, intent, resolvedType, flags);
            if (list != null && list.size() > 0) {
                return IntentMatcher.findBest(list);
            }
        } catch (Exception e) {
            handleException(e);
        }
        return null;
    }


    /**
     * Returns null rather than an empty list when matching throws, so callers must check for null.
     */
    public List<ResolveInfo> queryIntentActivities(Intent intent, String resolvedType, int flags) {
        try {
            return IntentMatcher.resolveActivityIntent(mHostContext, mPluginCache, intent, resolvedType, flags);
        } catch (Exception e) {
            handleException(e);
        }
        return null;
    }


    public List<ResolveInfo> queryIntentReceivers(Intent intent, String resolvedType, int flags) {
        try {
            return IntentMatcher.resolveReceiverIntent(mHostContext, mPluginCache, intent, resolvedType, flags);
        } catch (Exception e) {
            handleException(e);
        }
        return null;
    }


    public ResolveInfo resolveService(Intent intent, String resolvedType, int flags) {
        try {
            List<ResolveInfo> list = IntentMatcher.resolveServiceIntent(mHostContext, mPluginCache, intent, resolvedType, flags);
            if (list != null && list.size() > 0) {
                return IntentMatcher.findBest(list);
            }
        } catch (Exception e) {
            handleException(e);
        }
        return null;
    }


    /**
     * Uses the same matcher as resolveService but returns the whole list without choosing a best
     * entry.
     */
    public List<ResolveInfo> queryIntentServices(Intent intent, String resolvedType, int flags) {
        try {
            return IntentMatcher.resolveServiceIntent(mHostContext, mPluginCache, intent, resolvedType, flags);
        } catch (Exception e) {
            handleException(e);
        }
        return null;
    }


    public List<ResolveInfo> queryIntentContentProviders(Intent intent, String resolvedType, int flags) {
        try {
            return IntentMatcher.resolveProviderIntent(mHostContext, mPluginCache, intent, resolvedType, flags);
        } catch (Exception e) {
            handleException(e);
        }
        return null;
    }


    /**
     * Builds one PackageInfo per parsed plugin; if any plugin throws, the partial list is dropped
     * and null is returned.
     */
    public List<PackageInfo> getInstalledPackages(int flags) {
        try {
            List<PackageInfo> list = new ArrayList<PackageInfo>(mPluginCache.size());
            for (PluginPackageParser pkg : mPluginCache.values()) {
                list.add(pkg.getPackageInfo(flags));
            }
            return list;
        } catch (Exception e) {
            handleException(e);
        }
        return null;
    }


    public List<ApplicationInfo> getInstalledApplications(int flags) {
        try {
            List<ApplicationInfo> list = new ArrayList<ApplicationInfo>(
                    mPluginCache.size());
            for (PluginPackageParser pkg : mPluginCache.values()) {
                list.add(pkg.getApplicationInfo(flags));
            }
            return list;
        } catch (Exception e) {
            handleException(e);
        }
        return null;
    }

    /**
     * The flags are not used. When two plugins declare the same permission name, the one returned
     * depends on the map's iteration order.
     */
    public PermissionInfo getPermissionInfo(String name, int flags) {
        try {
            for (PluginPackageParser pkg : mPluginCache.values()) {
                for (PermissionInfo info : pkg.getPermissions()) {
                    if (TextUtils.equals(info.name, name)) {
                        return info;
                    }
                }
            }
        } catch (Exception e) {
            handleException(e);
        }
        return null;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a null group selects permissions that have no
     * group; list.contains skips duplicates that are already collected.
     */
    public List<PermissionInfo> queryPermissionsByGroup(String group, int flags) {
        try {
            List<PermissionInfo> list = new ArrayList<PermissionInfo>();
            for (PluginPackageParser pkg : mPluginCache.values()) {
                for (PermissionInfo info : pkg.getPermissions()) {
                    if (TextUtils.equals(info.group, group) && !list.contains(info)) {
                        list.add(info);
                    }
                }
            }
            return list;
        } catch (Exception e) {
            handleException(e);
        }
        return null;
    }

    public PermissionGroupInfo getPermissionGroupInfo(String name, int flags) {
        try {
            for (PluginPackageParser pkg : mPluginCache.values()) {
                for (PermissionGroupInfo info : pkg.getPermissionGroups()) {
                    if (TextUtils.equals(info.name, name)) {
                        return info;
                    }
                }
            }
        } catch (Exception e) {
            handleException(e);
        }
        return null;
    }

    /**
     * Merges permission groups across all plugins, skipping entries that list.contains already
     * reports as present.
     */
    public List<PermissionGroupInfo> getAllPermissionGroups(int flags) {
        try {
            List<PermissionGroupInfo> list = new ArrayList<PermissionGroupInfo>();
            for (PluginPackageParser pkg : mPluginCache.values()) {
                for (PermissionGroupInfo info : pkg.getPermissionGroups()) {
                    if (!list.contains(info)) {
                        list.add(info);
                    }
                }
            }
            return list;
        } catch (Exception e) {
            handleException(e);
        }
        return null;
    }

    /**
     * Compares the given name with each provider's whole authority string and returns the first
     * match in iteration order.
     */
    public ProviderInfo resolveContentProvider(String name, int flags) {
        try {
            for (PluginPackageParser pkg : mPluginCache.values()) {
                for (ProviderInfo info : pkg.getProviders()) {
                    if (TextUtils.equals(info.authority, name)) {
                        return info;
                    }
                }
            }
        } catch (Exception e) {
            handleException(e);
        }
        return null;
    }

    /**
     * An explicit component skips intent matching and is looked up directly by package name.
     * Otherwise the MIME type is resolved through the host content resolver before matching across
     * all plugins.
     */
    public ActivityInfo resolveActivityInfo(Intent intent, int flags) {
        try {
            if (intent.getComponent() != null) {
                return getActivityInfo(intent.getComponent(), flags);
            }

            ResolveInfo info = resolveIntent(intent, intent.resolveTypeIfNeeded(mHostContext.getContentResolver()), flags);
            if (info != null && info.activityInfo != null) {
                return info.activityInfo;
            }
        } catch (Exception e) {
            Log.e(TAG, "selectStubActivityInfo", e);
        }
        return null;
    }

    /**
     * Mirrors resolveActivityInfo, but keeps a resolved match only when it describes a service.
     */
    public ServiceInfo resolveServiceInfo(Intent intent, int flags) {
        try {

            if (intent.getComponent() != null) {
                return getServiceInfo(intent.getComponent(), flags);
            }
            ResolveInfo info = resolveIntent(intent, intent.resolveTypeIfNeeded(mHostContext.getContentResolver()), flags);
            if (info != null && info.serviceInfo != null) {
                return info.serviceInfo;
            }
        } catch (Exception e) {
            Log.e(TAG, "resolveServiceInfo", e);
        }
        return null;
    }

    // Kills every other running process that hosts the given package.
    public boolean killBackgroundProcesses(String packageName) throws RemoteException {
        ActivityManager am = (ActivityManager) mHostContext.getSystemService(Context.ACTIVITY_SERVICE);
        boolean flag = false;
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo info : list) {
            if (info.pkgList == null) {
                continue;
            }
            // Sorts a copy so the array held by the RunningAppProcessInfo is not reordered;
            // binarySearch needs sorted input. Example: pkgList {"b","a"} becomes {"a","b"}, so
            // searching "a" gives 0, a match, while "c" gives a negative value and no kill.
            String[] pkgList = Arrays.copyOf(info.pkgList, info.pkgList.length);
            Arrays.sort(pkgList);
            int i = Arrays.binarySearch(pkgList, packageName);
            // The calling process's own pid is excluded, so the caller never kills itself even
            // when it hosts the package.
            if (i >= 0 && info.pid != Process.myPid()) {
                Process.killProcess(info.pid);
                flag = true;
            }
        }
        // True when at least one process was killed, false when none matched or the process list
        // was empty.
        return flag;
    }

    /**
     * Only packages present in mPluginCache can answer; for any other package this returns null. A
     * null cmp throws inside the try, so it is logged and null is returned.
     */
    public ActivityInfo getActivityInfo(ComponentName cmp, int flags) {
        try {
            if (cmp.getPackageName() != null) {
                PluginPackageParser pkg = mPluginCache.get(cmp
                        .getPackageName());
                if (pkg != null) {
                    return pkg.getActivityInfo(cmp, flags);
                }
            }
        } catch (Exception e) {
            handleException(e);
        }
        return null;
    }

    /**
     * Same lookup as getActivityInfo, but it asks the parser for a receiver entry instead.
     */
    public ActivityInfo getReceiverInfo(ComponentName cmp, int flags) {
        try {
            if (cmp.getPackageName() != null) {
                PluginPackageParser pkg = mPluginCache.get(cmp
                        .getPackageName());
                if (pkg != null) {
                    return pkg.getReceiverInfo(cmp, flags);
                }
            }
        } catch (Exception e) {
            handleException(e);
        }

        return null;
    }

    /**
     * Same package-keyed lookup, returning the parser's service entry or null.
     */
    public ServiceInfo getServiceInfo(ComponentName cmp, int flags) {
        try {
            if (cmp.getPackageName() != null) {
                PluginPackageParser pkg = mPluginCache.get(cmp
                        .getPackageName());
                if (pkg != null) {
                    return pkg.getServiceInfo(cmp, flags);
                }
            }
        } catch (Exception e) {
            handleException(e);
        }
        return null;
    }

    /**
     * Same package-keyed lookup, returning the parser's provider entry or null.
     */
    public ProviderInfo getProviderInfo(ComponentName cmp, int flags) {
        try {
            if (cmp.getPackageName() != null) {
                PluginPackageParser pkg = mPluginCache.get(cmp
                        .getPackageName());
                if (pkg != null) {
                    return pkg.getProviderInfo(cmp, flags);
                }
            }
        } catch (Exception e) {
            handleException(e);
        }
        return null;
    }

    /**
     * Never returns null: a missing package or parser, or an empty filter list, yields a new empty
     * list. Non-empty results are copied into a new list, so callers can modify what they get
     * back.
     */
    public List<IntentFilter> getReceiverIntentFilter(
            ActivityInfo receiver) {
        if (receiver.packageName != null) {
            PluginPackageParser pkg = mPluginCache
                    .get(receiver.packageName);
            if (pkg != null) {
                List<IntentFilter> list = pkg.getReceiverIntentFilter(
                        receiver);
                if (list != null && list.size() > 0) {
                    return new ArrayList<IntentFilter>(list);
                }
            }
        }
        return new ArrayList<IntentFilter>(0);
    }

    /**
     * Anything that is not an Activity, null included, is rejected with a short toast and false.
     */
    private static boolean checkActivityContext(Context cxt) {
        if (!(cxt != null && cxt instanceof Activity)) {
            Toast.makeText(cxt,
                    "Can not start an Activity from a non-Activity context.",
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Every query failure ends here and is only logged at warning level; each caller then returns
     * null.
     */
    private void handleException(Exception e) {
        Log.w(TAG, e);
    }

}

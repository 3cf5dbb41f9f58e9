/*
 * Holds what the host keeps about one loaded plugin APK: its parsed PackageInfo, class loader,
 * package object, parser and Application. The caller sets context and apkPath, then calls load,
 * which parses the archive, rewrites every ApplicationInfo to the plugin's files and the host's
 * uid, extracts native libraries, and builds the class loader and package object. Later queries
 * widen the parse flags on demand, and beforeApplicationOnCreate registers the plugin's manifest
 * receivers on its Application.
 */
package com.meizu.atlas.server.pm;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.meizu.atlas.app.ActivityThreadCompat;
import com.meizu.atlas.hook.PackageInfoHacker;
import com.meizu.atlas.loader.ApkClassLoader;
import com.meizu.atlas.reflect.Reflect;
import com.meizu.atlas.server.pm.parser.PluginPackageParser;

import java.io.File;
import java.lang.reflect.Constructor;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.List;

public class PluginApkInfo {

    public Application apkApplication;
    private static final String ANDROID_MANIFEST_FILENAME = "AndroidManifest.xml";
    private String mainActivityClassName;
    private static final String TAG = PluginApkInfo.class.getSimpleName();
    private int pkgInfoFlags;
    /**
     * Default parse flags; getPackageInfo widens this set when a caller asks for more.
     */
    private static int FLAGS_PKGINFO_DEF = (PackageManager.GET_ACTIVITIES |
            PackageManager.GET_RECEIVERS | PackageManager.GET_PROVIDERS |
            PackageManager.GET_SHARED_LIBRARY_FILES | PackageManager.GET_SERVICES |
            PackageManager.GET_META_DATA | PackageManager.GET_CONFIGURATIONS);
    public Context context;
    public String apkPath;
    public ApkClassLoader apkLoader;
    public PluginPackageParser parser;
    public PackageInfo pkgInfo;
    public Object loadedApk;
    public final HashMap<String, Constructor<? extends View>> constructorMap = new HashMap<String, Constructor<? extends View>>();

    public PluginApkInfo() {
        pkgInfoFlags = FLAGS_PKGINFO_DEF;
    }

    /**
     * Cached after the first success. Tries the launcher activity resolved by PluginApkManager,
     * then the first activity in the manifest; a plugin with neither throws on every call, because
     * nothing gets cached.
     */
    public synchronized String getMainActivityClassName() {
        if (mainActivityClassName == null) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setPackage(getPackageName());
            mainActivityClassName = checkMainActivityName(intent);
            if (mainActivityClassName == null) {
                if (pkgInfo.activities != null && pkgInfo.activities.length > 0) {
                    mainActivityClassName = pkgInfo.activities[0].name;
                } else {
                    throw new RuntimeException("Can't find any activity in this plugin application!");
                }
            }
        }
        return mainActivityClassName;
    }

    private String checkMainActivityName(final Intent intent) {
        ActivityInfo activityInfo = PluginApkManager.getInstance().resolveActivityInfo(intent, 0);
        return activityInfo == null ? null : checkComponentName(activityInfo.name);
    }

    /**
     * Expands manifest shorthand against the plugin package: with package com.example.p, ".Main"
     * and "Main" both become com.example.p.Main, while a name that contains a dot elsewhere is
     * returned unchanged.
     */
    protected String checkComponentName(final String name) {
        if (name == null) {
            return null;
        }
        if (name.charAt(0) == '.') {
            return getPackageName() + name;
        }
        if (name.indexOf('.') == -1) {
            return getPackageName() + "." + name;
        }
        return name;
    }

    /**
     * Order matters: generatePackageInfo comes first because the package name it yields drives the
     * data path, and extraction precedes createApkLoader, which is handed the same library folder.
     * A missing file throws before any state is set; a parser failure only leaves parser null.
     */
    public void load() {
        File file = new File(apkPath);
        if (!file.exists()) {
            throw new InvalidParameterException("Could not found apk from:" + apkPath);
        }

        generatePackageInfo();

        ensureDataDir();

        extractLibFile();

        apkLoader = createApkLoader();

        loadedApk = createLoadedApk();

        parser = createPluginParser(context.getApplicationContext(), file);

    }

    private PluginPackageParser createPluginParser(Context context, File file) {
        PluginPackageParser parser = null;
        try {
            parser = new PluginPackageParser(context, this, file);
        } catch (Exception e) {
            Log.e(TAG, "create plugin parser error!");
            parser = null;
        }
        return parser;
    }

    private Object createLoadedApk() {
        // Obtains a package object for the plugin's ApplicationInfo from the current
        // ActivityThread, using the host resources' compatibility info, then sets the plugin's
        // class loader on it, so apkLoader must already exist.
        Object ci = Reflect.on(context.getResources()).call("getCompatibilityInfo").get();
        Object loadedApk = ActivityThreadCompat.currentActivityThread().getPackageInfoNoCheck(
                pkgInfo.applicationInfo, ci);
        new PackageInfoHacker(loadedApk).setClassLoader(apkLoader);
        return loadedApk;
    }

    private void ensureDataDir() {
        File dataDir = new File(getAppDataPath());
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }
    }


    private void generatePackageInfo() {
        pkgInfo = createPluginPackageInfo(pkgInfoFlags);
        if (pkgInfo == null) {
            throw new RuntimeException("Make sure this application package is complete! :" + apkPath);
        }
        setApplicationInfoAll();

    }

    /**
     * Reuses the cached info when the requested flags are already a subset. Example: if
     * pkgInfoFlags lacks GET_PERMISSIONS and a caller passes it, the OR differs, so the archive is
     * reparsed with the union; flags only accumulate.
     */
    public PackageInfo getPackageInfo(int flags) {
        if (pkgInfo == null || (pkgInfoFlags | flags) != pkgInfoFlags) {
            // recreate pkg info
            return UpdatePackageInfo(flags);
        } else {
            return pkgInfo;
        }
    }

    private PackageInfo UpdatePackageInfo(int flags) {
        // Checked again because a null pkgInfo also leads here; with no new bits nothing is parsed
        // and null is returned.
        if ((pkgInfoFlags | flags) != pkgInfoFlags) {
            pkgInfoFlags |= flags;
            pkgInfo = createPluginPackageInfo(pkgInfoFlags);
            setApplicationInfoAll();
        }

        return pkgInfo;
    }

    /**
     * Info from getPackageArchiveInfo describes an uninstalled archive, so each component's
     * ApplicationInfo is rewritten to the plugin APK path, the per-plugin data folder and the host
     * process uid.
     */
    private void setApplicationInfoAll() {
        setApplicationInfo(pkgInfo.applicationInfo);
        if (pkgInfo.activities != null) {
            for (ActivityInfo act : pkgInfo.activities) {
                setApplicationInfo(act.applicationInfo);
            }
        }
        if (pkgInfo.receivers != null) {
            for (ActivityInfo act : pkgInfo.receivers) {
                setApplicationInfo(act.applicationInfo);
            }
        }
        if (pkgInfo.providers != null) {
            for (ProviderInfo pvi : pkgInfo.providers) {
                setApplicationInfo(pvi.applicationInfo);
            }
        }
        if (pkgInfo.services != null) {
            for (ServiceInfo si : pkgInfo.services) {
                setApplicationInfo(si.applicationInfo);
            }
        }
    }

    private void setApplicationInfo(ApplicationInfo info) {
        info.dataDir = getAppDataPath();
        info.publicSourceDir = apkPath;
        info.sourceDir = apkPath;
        info.uid = android.os.Process.myUid();
        // Every component shares the top-level meta-data; for pkgInfo.applicationInfo itself this
        // assignment changes nothing.
        info.metaData = pkgInfo.applicationInfo.metaData;
    }


    private PackageInfo createPluginPackageInfo(int flags) {
        PackageManager pm = context.getPackageManager();
        // Returns null when the archive cannot be parsed, which generatePackageInfo turns into an
        // exception.
        return pm.getPackageArchiveInfo(apkPath, flags);
    }

    private ApkClassLoader createApkLoader() {
        return new ApkClassLoader(apkPath, getDexOutputPath(), getLibOutputPath(), getClass().getClassLoader());
    }


    /**
     * Context.getDir creates the folder if needed; the name is fixed, so all plugins share this
     * dex folder and the library folder below.
     */
    public String getDexOutputPath() {
        return context.getDir("plugin", Context.MODE_PRIVATE).getAbsolutePath();
    }

    public String getLibOutputPath() {
        return context.getDir("plugin_lib", Context.MODE_PRIVATE).getAbsolutePath();
    }

    public String getAppDataPath() {
        // A subfolder of the host's data directory named after the plugin package, so pkgInfo must
        // already be set.
        return context.getApplicationInfo().dataDir + File.separatorChar + getPackageName();
    }

    /**
     * Return the PackageName of this Plugin APK
     * @return The real packagename of this plugin
     */
    public String getPackageName() {
        return pkgInfo.packageName;
    }

    public String getHostPackageName() {
        return context.getApplicationInfo().packageName;
    }

    /**
     * Records the plugin Application and registers its manifest receivers on it dynamically.
     */
    public void beforeApplicationOnCreate(Application app) {
        apkApplication = app;
        installReceivers(apkApplication);
    }


    private void installReceivers(Application app) {
        ActivityInfo[] receiversInfo = pkgInfo.receivers;
        if (receiversInfo != null && receiversInfo.length > 0) {
            for (ActivityInfo receiverInfo : receiversInfo) {
                List<IntentFilter> filters = PluginApkManager.getInstance().getReceiverIntentFilter(receiverInfo);
                // Receivers for which PluginApkManager returns no intent filters are not
                // registered.
                if (filters != null && filters.size() > 0) {
                    try {
                        // One instance per receiver serves all of its filters; it needs an
                        // accessible no-arg constructor, and a load failure is logged and that
                        // receiver skipped.
                        BroadcastReceiver receiver = (BroadcastReceiver) apkLoader.loadClass(receiverInfo.name).newInstance();
                        for (IntentFilter filter : filters) {
                            app.registerReceiver(receiver, filter);
                        }

                    } catch (InstantiationException e) {
                        Log.w(TAG, e);
                    } catch (IllegalAccessException e) {
                        Log.w(TAG, e);
                    } catch (ClassNotFoundException e) {
                        Log.w(TAG, e);
                    }
                }
            }
        }
    }

    private void extractLibFile() {
        final String targetPath = getLibOutputPath();
        // With either path empty, extraction is skipped with only a log entry.
        if (TextUtils.isEmpty(apkPath) || TextUtils.isEmpty(targetPath)) {
            Log.d(TAG, "interrupt, source apk path or output path of native libs cannot be empty");
        } else {
            NativeLibParser.extraNativeLibs(apkPath, targetPath);
        }
    }


}

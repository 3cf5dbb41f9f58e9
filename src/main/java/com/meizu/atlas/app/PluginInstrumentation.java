package com.meizu.atlas.app;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;

import com.meizu.atlas.reflect.Reflect;
import com.meizu.atlas.server.am.ProxyActivityCollection;
import com.meizu.atlas.server.pm.PluginApkInfo;
import com.meizu.atlas.server.pm.PluginApkManager;
import com.meizu.atlas.server.proxy.IWindowManagerProxy;
import com.meizu.atlas.server.proxy.PackageManagerProxy;

/**
 * Takes the place of ActivityThread.mInstrumentation; the calls that it takes end in the
 * instrumentation it replaced. A start of a plugin activity leaves as a start of the host's proxy
 * activity with the plugin intent under key_deliver_intent; from Android Q on such starts reach
 * no IActivityManager, so this is where they are turned.
 */
public class PluginInstrumentation extends Instrumentation {
    private static final String KEY_DELIVER_INTENT = "key_deliver_intent";

    private static PluginInstrumentation sInstance;

    private final Context mHostContext;
    private final Instrumentation mBase;

    private PluginInstrumentation(Context hostContext, Instrumentation base) {
        mHostContext = hostContext;
        mBase = base;
    }

    /**
     * Wraps the ActivityThread's current instrumentation, unless it is this one already.
     */
    public static synchronized void install(Context hostContext) {
        Reflect activityThread = Reflect.on(ActivityThreadCompat.getRealActivityThread());
        Instrumentation current = activityThread.get("mInstrumentation");
        if (current != sInstance) {
            sInstance = new PluginInstrumentation(hostContext, current);
            activityThread.set("mInstrumentation", sInstance);
        }
    }

    public static synchronized PluginInstrumentation getInstance(Context hostContext) {
        if (sInstance == null) {
            install(hostContext);
        }
        return sInstance;
    }

    @Override
    public ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token,
                                            Activity target, Intent intent, int requestCode, Bundle options) {
        return mBase.execStartActivity(who, contextThread, token, target, toProxyIntent(intent), requestCode, options);
    }

    private Intent toProxyIntent(Intent intent) {
        ActivityInfo info = PluginApkManager.getInstance().resolveActivityInfo(intent, 0);
        if (info == null) {
            return intent;
        }
        Intent proxy = new Intent();
        proxy.setClassName(mHostContext.getPackageName(), ProxyActivityCollection.resolveProxyActivity(info));
        proxy.putExtra(KEY_DELIVER_INTENT, intent);
        return proxy;
    }

    @Override
    public void callActivityOnCreate(Activity activity, Bundle icicle) {
        IWindowManagerProxy.fixWindowManagerHook(activity);
        PackageManagerProxy.fixContextPackageManager(activity);
        mBase.callActivityOnCreate(activity, icicle);
    }

    /**
     * The current plugin gets its own Application before its onCreate runs; another plugin's
     * Application, made later, is not given to it.
     */
    @Override
    public void callApplicationOnCreate(Application app) {
        PluginApkInfo info = PluginApkManager.getCurrentApkInfo();
        if (info != null && info.getPackageName().equals(app.getPackageName())) {
            info.beforeApplicationOnCreate(app);
        }
        mBase.callApplicationOnCreate(app);
    }

    @Override
    public void finish(int resultCode, Bundle results) {
        mBase.finish(resultCode, results);
    }
}

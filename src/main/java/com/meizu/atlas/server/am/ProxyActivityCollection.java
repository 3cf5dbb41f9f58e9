/*
 * Names the placeholder activities that a plugin activity is launched through, and tells whether a
 * class name is one of them. Each name is PROXY_ACTIVITY_PACKAGENAME, a dot and a simple name.
 * resolveProxyActivity picks a name from the plugin activity's screenOrientation and falls back to
 * the base name. The lazily created singleton only runs loadProxyActivity, whose background scan
 * sets mCollectFinished.
 */
package com.meizu.atlas.server.am;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.meizu.atlas.utils.ThreadUtils;

public class ProxyActivityCollection {
    private static final String PROXY_ACTIVITY_PACKAGENAME = "com.meizu.atlas.server.am";
    private static final String PROXY_ACTIVITY_BASE = "ProxyActivity";
    private static final String PROXY_ACTIVITY_TRANSLUCENT = "TranslucentProxyActivity";
    private static final String PROXY_ACTIVITY_CONFIGCHANGES = "ConfigChangesProxyActivity";
    private static final String PROXY_ACTIVITY_TRANSLUCENT_CONFIGCHANGES = "TranslCfgChangesProxyActivity";
    private static final String PROXY_ACTIVITY_ORIENTATION_L = "OrientationLProxyActivity";
    private static final String PROXY_ACTIVITY_SINGLETASK = "SingleTaskProxyActivity";
    private static final String PROXY_ACTIVITY_ORIENTATION_P = "OrientationPProxyActivity";

    private boolean mCollectFinished = false;

    private static ProxyActivityCollection sInstance;

    /**
     * Starts the scan and returns without waiting for it to finish.
     */
    public static void install(Context context) {
        ProxyActivityCollection.getInstance().loadProxyActivity(context);
    }

    /**
     * Double-checked creation: the inner null check stops two threads that both saw null from
     * building two instances.
     */
    public static ProxyActivityCollection getInstance() {
        if (sInstance == null) {
            synchronized (ProxyActivityCollection.class) {
                if (sInstance == null) {
                    sInstance = new ProxyActivityCollection();
                }
            }
        }

        return sInstance;
    }

    /**
     * Returns at once; the scan runs on another thread. mCollectFinished is false while it runs and
     * true afterwards, even when the package lookup fails.
     */
    public void loadProxyActivity(final Context context) {
        ThreadUtils.doOnAsyncThread(new Runnable() {
            @Override
            public void run() {
                mCollectFinished = false;

                try {
                    PackageManager pm = context.getPackageManager();
                    pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.w("loadProxyActivity", e);
                }

                mCollectFinished = true;
            }
        });
    }

    /**
     * Example: PROXY_ACTIVITY_BASE gives PROXY_ACTIVITY_PACKAGENAME followed by ".ProxyActivity".
     */
    private static String getProxyActivityFullName(String name) {
        return PROXY_ACTIVITY_PACKAGENAME + "." + name;
    }

    public static String getBaseProxyActivityName() {
        return getProxyActivityFullName(PROXY_ACTIVITY_BASE);
    }

    /**
     * Never returns null, because an orientation with no dedicated proxy yields the base name.
     * Example: SCREEN_ORIENTATION_PORTRAIT gives the OrientationPProxyActivity name, while
     * SCREEN_ORIENTATION_UNSPECIFIED gives the ProxyActivity name.
     */
    public static String resolveProxyActivity(ActivityInfo info) {
        String base = getBaseProxyActivityName();
        String best = chooseBestProxyActivity(info);

        if (TextUtils.isEmpty(best)) {
            return base;
        } else {
            return best;
        }
    }

    /**
     * Only the landscape, portrait and sensor orientations map to a proxy; every other value,
     * including the reverse and user orientations, returns null.
     */
    private static String chooseBestProxyActivity(ActivityInfo info) {
        if ((info.screenOrientation  == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)){
            return getProxyActivityFullName(PROXY_ACTIVITY_ORIENTATION_L);
        }else if((info.screenOrientation  == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)){
            return getProxyActivityFullName(PROXY_ACTIVITY_ORIENTATION_P);
        }else if (info.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR){
            return getProxyActivityFullName(PROXY_ACTIVITY_CONFIGCHANGES);
        }

        return null;
    }

    /**
     * Exact, case-sensitive match against all seven full names, including the translucent and
     * single-task ones that chooseBestProxyActivity never returns; null gives false.
     */
    public static boolean isProxyActivity(String name) {
        if (name == null) {
            return false;
        } else if (name.equals(getProxyActivityFullName(PROXY_ACTIVITY_BASE))) {
            return true;
        } else if (name.equals(getProxyActivityFullName(PROXY_ACTIVITY_TRANSLUCENT))) {
            return true;
        } else if (name.equals(getProxyActivityFullName(PROXY_ACTIVITY_CONFIGCHANGES))) {
            return true;
        } else if (name.equals(getProxyActivityFullName(PROXY_ACTIVITY_TRANSLUCENT_CONFIGCHANGES))) {
            return true;
        } else if (name.equals(getProxyActivityFullName(PROXY_ACTIVITY_ORIENTATION_L))) {
            return true;
        } else if (name.equals(getProxyActivityFullName(PROXY_ACTIVITY_SINGLETASK))) {
            return true;
        } else if (name.equals(getProxyActivityFullName(PROXY_ACTIVITY_ORIENTATION_P))) {
            return true;
        }

        return false;
    }
}

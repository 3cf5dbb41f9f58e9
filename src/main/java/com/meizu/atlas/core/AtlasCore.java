package com.meizu.atlas.core;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.meizu.atlas.app.HCallBack;
import com.meizu.atlas.app.PluginInstrumentation;
import com.meizu.atlas.server.am.ProxyActivityCollection;
import com.meizu.atlas.server.proxy.AccountManagerServiceProxy;
import com.meizu.atlas.server.proxy.ActivityManagerProxy;
import com.meizu.atlas.server.proxy.AlarmManagerProxy;
import com.meizu.atlas.server.proxy.AppOpsServiceProxy;
import com.meizu.atlas.server.proxy.ClipboardManagerProxy;
import com.meizu.atlas.server.proxy.IAudioServiceProxy;
import com.meizu.atlas.server.proxy.IMountServiceProxy;
import com.meizu.atlas.server.proxy.IPhoneSubInfoProxy;
import com.meizu.atlas.server.proxy.ISearchManagerProxy;
import com.meizu.atlas.server.proxy.IWindowManagerProxy;
import com.meizu.atlas.server.proxy.InputMethodManagerProxy;
import com.meizu.atlas.server.proxy.LocationManagerProxy;
import com.meizu.atlas.server.proxy.NotificationManagerProxy;
import com.meizu.atlas.server.proxy.PackageManagerProxy;
import com.meizu.atlas.server.proxy.TelephonyManagerProxy;

public class AtlasCore {
    private static final String TAG = "AtlasCore";

    public static void install(Context context) {
        install(context, null);
    }

    /**
     * Runs the install calls in this order and stops at the first exception. Hooks installed
     * before it stay in place, and later ones are skipped. It then returns false and passes the
     * exception message, which may be null, to the listener.
     */
    public static boolean install(Context base, InstallListener installListener) {
        // The hooks apply to the whole process, so they receive the application context rather
        // than whatever context the caller passed.
        base = base.getApplicationContext();
        try {
            Log.i(TAG, "Atlas init ......");
            ActivityManagerProxy.install(base);
            PackageManagerProxy.install(base);
            HCallBack.install();
            PluginInstrumentation.install(base);
            NotificationManagerProxy.install(base);
            AppOpsServiceProxy.install(base);
            ProxyActivityCollection.install(base);
            ClipboardManagerProxy.install(base);
            TelephonyManagerProxy.install(base);
            IPhoneSubInfoProxy.install(base);
            AccountManagerServiceProxy.install(base);
            ISearchManagerProxy.install(base);
            IWindowManagerProxy.install(base);
            LocationManagerProxy.install(base);
            IAudioServiceProxy.install(base);
            // From Android O (API 26) on, IMountServiceProxy is not installed; only a warning is
            // logged.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
                IMountServiceProxy.install(base);
            }else {
                Log.w(TAG,"android o");
            }
            AlarmManagerProxy.install(base);
            // InputMethodManagerProxy is installed only on API 18 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                InputMethodManagerProxy.install(base);
            }
        } catch (Exception e) {
            Log.w(TAG, e);
            notifyInstallError(installListener, e.getMessage());
            return false;
        }
        // Success is reported only when every install call returned without throwing.
        notifyInstallSuccess(installListener);
        Log.i(TAG, "Atlas init end!");
        return true;
    }

    /**
     * Logs the error whether or not a listener is given.
     */
    public static void notifyInstallError(InstallListener installListener, String errorMsg) {
        Log.e(TAG, "install plugin platform error! " + errorMsg);
        if (installListener != null) {
            installListener.onError(errorMsg);
        }
    }

    public static void notifyInstallSuccess(InstallListener installListener) {
        if (installListener != null) {
            installListener.onSuccess();
        }
    }
}

package com.meizu.atlas.server.handle.telephonymanager.methods;

import android.content.Context;

import com.meizu.atlas.server.HookedMethodHandler;
import com.meizu.atlas.server.pm.PluginApkInfo;
import com.meizu.atlas.server.pm.PluginApkManager;

import java.lang.reflect.Method;

/**
 * The service checks the calling package against the calling uid, which is the host's, so an
 * argument naming the current plugin's package is given the host's package name instead.
 */
public class HostPackageArgHandler extends HookedMethodHandler {

    public HostPackageArgHandler(Context hostContext) {
        super(hostContext);
    }

    @Override
    protected boolean beforeInvoke(Object receiver, Method method, Object[] args) throws Throwable {
        PluginApkInfo info = PluginApkManager.getCurrentApkInfo();
        if (info != null && args != null) {
            for (int i = 0; i < args.length; i++) {
                if (info.getPackageName().equals(args[i])) {
                    args[i] = mHostContext.getPackageName();
                }
            }
        }
        return super.beforeInvoke(receiver, method, args);
    }
}

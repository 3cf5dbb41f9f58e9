/*
 * Rewrites a hooked call whose last argument is a ComponentName: when that component is an
 * activity known to PluginApkManager, it is replaced with a host proxy activity before the call
 * continues through the base handler. Calls with no arguments, or whose last argument is not a
 * ComponentName, pass through unchanged.
 */
package com.meizu.atlas.server.handle.searchmanager.methods;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.meizu.atlas.server.HookedMethodHandler;
import com.meizu.atlas.server.am.ProxyActivityCollection;
import com.meizu.atlas.server.pm.PluginApkManager;

import java.lang.reflect.Method;
import java.util.List;

public class getSearchableInfo extends HookedMethodHandler {

    public getSearchableInfo(Context context) {
        super(context);
    }

    @Override
    protected boolean beforeInvoke(Object receiver, Method method, Object[] args) throws Throwable {
        // Only the last argument is inspected, and the array is changed in place so the invoked
        // method receives the proxy component.
        if (args != null && args.length > 0 && args[args.length - 1] instanceof ComponentName) {
            ComponentName cn = (ComponentName) args[args.length - 1];
            ActivityInfo activityInfo = PluginApkManager.getInstance().getActivityInfo(cn, 0);
            if (activityInfo != null) {
                ActivityInfo proxyInfo = selectProxyActivityInfo(activityInfo);
                if (proxyInfo != null) {
                    args[args.length - 1] = new ComponentName(proxyInfo.packageName, proxyInfo.name);
                }
            }
        }
        return super.beforeInvoke(receiver, method, args);
    }

    private ActivityInfo selectProxyActivityInfo(ActivityInfo source) {
        Intent intent = new Intent();
        // Maps the plugin activity to a proxy class name, then checks that the host package really
        // declares it; when nothing resolves, null leaves the original component in the arguments.
        String proxy = ProxyActivityCollection.resolveProxyActivity(source);
        intent.setClassName(mHostContext.getPackageName(), proxy);
        List<ResolveInfo>  list = mHostContext.getPackageManager().queryIntentActivities(intent, 0);
        if(null == list || list.size() == 0) {
            return null;
        }

        return list.get(0).activityInfo;
    }

}

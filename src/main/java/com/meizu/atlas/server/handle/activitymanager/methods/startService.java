/*
 * Rewrites the first argument that is an Intent resolving to a plugin service into an explicit
 * Intent for the host's ProxyService, with the original as the key_deliver_intent extra. The real
 * call then proceeds with the changed arguments.
 */
package com.meizu.atlas.server.handle.activitymanager.methods;

import android.content.Context;
import android.content.Intent;

import com.meizu.atlas.server.HookedMethodHandler;
import com.meizu.atlas.server.am.stub.ProxyService;
import com.meizu.atlas.server.pm.PluginApkManager;

import java.lang.reflect.Method;

/**
 * Also serves bindService: an intent for a plugin service leaves for the host's ProxyService,
 * carrying the plugin intent under key_deliver_intent.
 */
public class startService extends HookedMethodHandler {

    public startService(Context hostContext) {
        super(hostContext);
    }

    @Override
    protected boolean beforeInvoke(Object receiver, Method method, Object[] args) throws Throwable {
        // args may be null for a call with no arguments; the loop then does nothing.
        for (int i = 0; args != null && i < args.length; i++) {
            if (args[i] instanceof Intent
                    && PluginApkManager.getInstance().resolveServiceInfo((Intent) args[i], 0) != null) {
                Intent proxy = new Intent();
                proxy.setClassName(mHostContext.getPackageName(), ProxyService.class.getName());
                proxy.putExtra("key_deliver_intent", (Intent) args[i]);
                args[i] = proxy;
                // Only the first plugin Intent is replaced; later Intent arguments stay as they
                // are.
                break;
            }
        }
        // Returns false, so doHookInner invokes the real method with the edited args array.
        return super.beforeInvoke(receiver, method, args);
    }
}

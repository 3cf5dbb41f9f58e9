/*
 * Registers, by IActivityManager method name, the handlers that turn a plugin's service calls.
 * Starts and binds are redirected to the host's ProxyService, stops are answered by
 * ServcesManager, and completion reports for plugin tokens are dropped.
 */
package com.meizu.atlas.server.handle.activitymanager;

import android.content.Context;

import com.meizu.atlas.server.BaseHookHandle;
import com.meizu.atlas.server.handle.activitymanager.methods.serviceDoneExecuting;
import com.meizu.atlas.server.handle.activitymanager.methods.startService;
import com.meizu.atlas.server.handle.activitymanager.methods.stopService;
import com.meizu.atlas.server.handle.activitymanager.methods.stopServiceToken;

/**
 * Routes the plugin's service calls on IActivityManager: starts and binds go to the host's proxy
 * service, stops to ServcesManager.
 */
public class ActivityManagerHookHandle extends BaseHookHandle {

    public ActivityManagerHookHandle(Context hostContext) {
        super(hostContext);
    }

    @Override
    protected void init() {
        // One startService handler serves all three start and bind names, since it looks only for
        // an Intent argument, wherever it sits.
        startService toProxyService = new startService(mHostContext);
        sHookedMethodHandlers.put("startService", toProxyService);
        sHookedMethodHandlers.put("bindService", toProxyService);
        sHookedMethodHandlers.put("bindServiceInstance", toProxyService);
        sHookedMethodHandlers.put("stopService", new stopService(mHostContext));
        sHookedMethodHandlers.put("stopServiceToken", new stopServiceToken(mHostContext));
        // Keyed by name alone, so every overload of each method reaches the same handler.
        sHookedMethodHandlers.put("serviceDoneExecuting", new serviceDoneExecuting(mHostContext));
    }
}

/*
 * For a stop whose Intent resolves to a plugin service, ServcesManager stops it and its return
 * value becomes the call's result; other stops reach the system.
 */
package com.meizu.atlas.server.handle.activitymanager.methods;

import android.content.Context;
import android.content.Intent;

import com.meizu.atlas.server.HookedMethodHandler;
import com.meizu.atlas.server.am.stub.ServcesManager;
import com.meizu.atlas.server.pm.PluginApkManager;

import java.lang.reflect.Method;

/**
 * A plugin service is stopped by ServcesManager, whose answer is returned.
 */
public class stopService extends HookedMethodHandler {

    public stopService(Context hostContext) {
        super(hostContext);
    }

    @Override
    protected boolean beforeInvoke(Object receiver, Method method, Object[] args) throws Throwable {
        // The first plugin Intent found decides, and the system's stopService is not called for
        // that request.
        for (Object arg : args) {
            if (arg instanceof Intent && PluginApkManager.getInstance().resolveServiceInfo((Intent) arg, 0) != null) {
                setFakedResult(ServcesManager.getDefault().stopService(mHostContext, (Intent) arg));
                // true makes doHookInner return the faked result without invoking the real method.
                return true;
            }
        }
        return super.beforeInvoke(receiver, method, args);
    }
}

/*
 * A stop by token of a plugin service is answered by ServcesManager; a token that is not a
 * MyFakeIBinder goes on to the system.
 */
package com.meizu.atlas.server.handle.activitymanager.methods;

import android.content.ComponentName;
import android.content.Context;
import android.os.IBinder;

import com.meizu.atlas.server.HookedMethodHandler;
import com.meizu.atlas.server.am.stub.MyFakeIBinder;
import com.meizu.atlas.server.am.stub.ServcesManager;

import java.lang.reflect.Method;

/**
 * stopSelf of a plugin service: its token is one that ServcesManager issued.
 */
public class stopServiceToken extends HookedMethodHandler {

    public stopServiceToken(Context hostContext) {
        super(hostContext);
    }

    @Override
    protected boolean beforeInvoke(Object receiver, Method method, Object[] args) throws Throwable {
        // Arguments are read by position: component at 0, token at 1, start id at 2 as an Integer.
        if (args[1] instanceof MyFakeIBinder) {
            setFakedResult(ServcesManager.getDefault().stopServiceToken(
                    (ComponentName) args[0], (IBinder) args[1], (Integer) args[2]));
            // true returns ServcesManager's answer in place of the system call.
            return true;
        }
        return super.beforeInvoke(receiver, method, args);
    }
}

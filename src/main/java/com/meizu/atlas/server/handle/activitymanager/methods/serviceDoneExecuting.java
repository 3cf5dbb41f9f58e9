package com.meizu.atlas.server.handle.activitymanager.methods;

import android.content.Context;

import com.meizu.atlas.server.HookedMethodHandler;
import com.meizu.atlas.server.am.stub.MyFakeIBinder;

import java.lang.reflect.Method;

/**
 * The system knows no plugin service token, so the report for one goes no further.
 */
public class serviceDoneExecuting extends HookedMethodHandler {

    public serviceDoneExecuting(Context hostContext) {
        super(hostContext);
    }

    @Override
    protected boolean beforeInvoke(Object receiver, Method method, Object[] args) throws Throwable {
        return args[0] instanceof MyFakeIBinder || super.beforeInvoke(receiver, method, args);
    }
}

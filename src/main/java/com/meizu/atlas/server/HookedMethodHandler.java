package com.meizu.atlas.server;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * Runs before one hooked method. beforeInvoke may change the arguments, or answer the call
 * itself by setting a result and returning true, in which case the real method is not called.
 */
public class HookedMethodHandler {

    protected final Context mHostContext;

    private Object mFakedResult;

    public HookedMethodHandler(Context hostContext) {
        mHostContext = hostContext;
    }

    public synchronized Object doHookInner(Object receiver, Method method, Object[] args) throws Throwable {
        mFakedResult = null;
        if (beforeInvoke(receiver, method, args)) {
            return mFakedResult;
        }
        return method.invoke(receiver, args);
    }

    protected boolean beforeInvoke(Object receiver, Method method, Object[] args) throws Throwable {
        return false;
    }

    protected void setFakedResult(Object result) {
        mFakedResult = result;
    }
}

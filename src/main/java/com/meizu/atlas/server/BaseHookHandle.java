package com.meizu.atlas.server;

import android.content.Context;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The hooked methods of one service, found by method name. A handle that registers nothing lets
 * every call pass through.
 */
public class BaseHookHandle {

    protected final Context mHostContext;

    protected final Map<String, HookedMethodHandler> sHookedMethodHandlers = new HashMap<String, HookedMethodHandler>();

    public BaseHookHandle(Context hostContext) {
        mHostContext = hostContext;
        init();
    }

    /**
     * Registers the handlers in sHookedMethodHandlers. Runs inside the constructor.
     */
    protected void init() {
    }

    public HookedMethodHandler getHookedMethodHandler(Method method) {
        return method == null ? null : sHookedMethodHandlers.get(method.getName());
    }
}

/*
 * Installs the hook for the search service. getInstance lazily builds one shared proxy under a
 * class lock with a double check. install then injects that proxy into the binder cache. Unlike
 * the pass-through services, calls are routed through a SearchManagerHookHandle.
 */
package com.meizu.atlas.server.proxy;

import android.content.Context;

import com.meizu.atlas.server.BaseHookHandle;
import com.meizu.atlas.server.handle.searchmanager.SearchManagerHookHandle;

/**
 * Hooks the "search" service in ServiceManager's binder cache.
 */
public class ISearchManagerProxy extends BinderServiceProxy {

    private static ISearchManagerProxy sInstance;

    private ISearchManagerProxy(Context context) {
        super("search", "android.app.ISearchManager$Stub", context);
    }

    public static ISearchManagerProxy getInstance(Context context) {
        if (sInstance == null) {
            synchronized (ISearchManagerProxy.class) {
                if (sInstance == null) {
                    sInstance = new ISearchManagerProxy(context);
                }
            }
        }
        return sInstance;
    }

    public static void install(Context context) {
        getInstance(context).inject(context);
    }

    /**
     * Replaces the base class's null handle, so the injected interface has hooked methods.
     */
    @Override
    protected BaseHookHandle createHookHandle(Context context) {
        return new SearchManagerHookHandle(context);
    }
}

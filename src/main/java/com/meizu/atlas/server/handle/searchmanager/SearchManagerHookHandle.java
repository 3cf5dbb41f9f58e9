/*
 * Registers a handler for ISearchManager.getSearchableInfo; every other method of that service
 * passes through.
 */
package com.meizu.atlas.server.handle.searchmanager;

import android.content.Context;

import com.meizu.atlas.server.BaseHookHandle;
import com.meizu.atlas.server.handle.searchmanager.methods.getSearchableInfo;

/**
 * Routes ISearchManager calls to the handlers below.
 */
public class SearchManagerHookHandle extends BaseHookHandle {

    public SearchManagerHookHandle(Context hostContext) {
        super(hostContext);
    }

    @Override
    protected void init() {
        // Keyed by name, so every overload of getSearchableInfo reaches this one handler.
        sHookedMethodHandlers.put("getSearchableInfo", new getSearchableInfo(mHostContext));
    }
}

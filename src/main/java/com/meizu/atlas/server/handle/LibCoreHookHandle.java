package com.meizu.atlas.server.handle;

import android.content.Context;

import com.meizu.atlas.server.BaseHookHandle;

/**
 * Hooks no method of libcore's Os: its calls pass through.
 */
public class LibCoreHookHandle extends BaseHookHandle {

    public LibCoreHookHandle(Context hostContext) {
        super(hostContext);
    }
}

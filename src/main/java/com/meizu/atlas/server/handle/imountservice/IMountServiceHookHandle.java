package com.meizu.atlas.server.handle.imountservice;

import android.content.Context;

import com.meizu.atlas.server.BaseHookHandle;

/**
 * Hooks no method of the mount service: its calls pass through.
 */
public class IMountServiceHookHandle extends BaseHookHandle {

    public IMountServiceHookHandle(Context hostContext) {
        super(hostContext);
    }
}

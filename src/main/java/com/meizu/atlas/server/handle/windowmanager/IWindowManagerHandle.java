package com.meizu.atlas.server.handle.windowmanager;

import android.content.Context;

import com.meizu.atlas.server.BaseHookHandle;

/**
 * Hooks no method of the window manager: its calls pass through.
 */
public class IWindowManagerHandle extends BaseHookHandle {

    public IWindowManagerHandle(Context hostContext) {
        super(hostContext);
    }
}

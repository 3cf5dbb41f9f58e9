package com.meizu.atlas.server.handle.locationmanager;

import android.content.Context;

import com.meizu.atlas.server.BaseHookHandle;

/**
 * Hooks no method of the location service: its calls pass through.
 */
public class LocationManagerHookHandle extends BaseHookHandle {

    public LocationManagerHookHandle(Context hostContext) {
        super(hostContext);
    }
}

package com.meizu.atlas.server.handle.iphonesubinfo;

import android.content.Context;

import com.meizu.atlas.server.BaseHookHandle;

/**
 * Hooks no method of the iphonesubinfo service: its calls pass through.
 */
public class IPhoneSubInfoHandle extends BaseHookHandle {

    public IPhoneSubInfoHandle(Context hostContext) {
        super(hostContext);
    }
}

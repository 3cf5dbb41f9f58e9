package com.meizu.atlas.server.handle.alarmmanager;

import android.content.Context;

import com.meizu.atlas.server.BaseHookHandle;

/**
 * Hooks no method of the alarm service: its calls pass through.
 */
public class AlarmManagerServiceHookHandle extends BaseHookHandle {

    public AlarmManagerServiceHookHandle(Context hostContext) {
        super(hostContext);
    }
}

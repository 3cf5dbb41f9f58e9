package com.meizu.atlas.server.handle.audioservice;

import android.content.Context;

import com.meizu.atlas.server.BaseHookHandle;

/**
 * Hooks no method of the audio service: its calls pass through.
 */
public class AudioServiceHookHandle extends BaseHookHandle {

    public AudioServiceHookHandle(Context hostContext) {
        super(hostContext);
    }
}

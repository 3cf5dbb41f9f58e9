package com.meizu.atlas.server.handle.clipboardmanager;

import android.content.Context;

import com.meizu.atlas.server.BaseHookHandle;

/**
 * Hooks no method of the clipboard service: its calls pass through.
 */
public class ClipBoardManagerHookHandle extends BaseHookHandle {

    public ClipBoardManagerHookHandle(Context hostContext) {
        super(hostContext);
    }
}

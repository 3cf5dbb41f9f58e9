/*
 * Handles getLine1NumberForDisplay the same way, passing the host's package name wherever the
 * current plugin's is given.
 */
package com.meizu.atlas.server.handle.telephonymanager.methods;

import android.content.Context;

public class getLine1NumberForDisplay extends HostPackageArgHandler {

    public getLine1NumberForDisplay(Context hostContext) {
        super(hostContext);
    }
}

/*
 * Handles getDeviceId, replacing any argument that names the current plugin's package with the
 * host's package name.
 */
package com.meizu.atlas.server.handle.telephonymanager.methods;

import android.content.Context;

public class getDeviceId extends HostPackageArgHandler {

    public getDeviceId(Context hostContext) {
        super(hostContext);
    }
}

/*
 * Registers the handlers for getLine1NumberForDisplay and getDeviceId on the telephony hook, keyed
 * by method name and built with the host context; init is the base class step that fills the
 * handler map.
 */
package com.meizu.atlas.server.handle.telephonymanager;

import android.content.Context;

import com.meizu.atlas.server.BaseHookHandle;
import com.meizu.atlas.server.handle.telephonymanager.methods.getDeviceId;
import com.meizu.atlas.server.handle.telephonymanager.methods.getLine1NumberForDisplay;

public class TelephonyManagerHookHandle extends BaseHookHandle {

	private static final String TAG = "TelephonyManagerHookHandle";

	public TelephonyManagerHookHandle(Context hostContext) {
		super(hostContext);
	}

	@Override
	protected void init() {
		sHookedMethodHandlers.put("getLine1NumberForDisplay", new getLine1NumberForDisplay(mHostContext));
		sHookedMethodHandlers.put("getDeviceId", new getDeviceId(mHostContext));
	}

}

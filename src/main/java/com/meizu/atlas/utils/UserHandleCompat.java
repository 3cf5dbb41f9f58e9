/*
 * Reads the calling user id through UserHandle.getCallingUserId by reflection.
 */
package com.meizu.atlas.utils;

import android.os.UserHandle;
import android.util.Log;

import com.meizu.atlas.reflect.Reflect;

public class UserHandleCompat {


    /**
     * Returns 0 when the reflective call throws, after logging it.
     */
    public static int getCallingUserId() {
        int callingUserId = 0;
        try {
            callingUserId = Reflect.on(UserHandle.class).call("getCallingUserId").get();
        } catch (Exception e) {
            Log.w("getCallingUserId", e);
        }

        return callingUserId;
    }

}

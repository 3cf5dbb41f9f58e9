/*
 * Stand-in for the game engine's native side (the cocos2d-x library, a host program that is not
 * rebuilt here): ThirdSdkDelegate's native callbacks only log which one came, under TAG.
 * Registered with shadows= in robolectric.properties.
 */
package stubs;

import android.util.Log;

import org.cocos2dx.cpp.ThirdSdkDelegate;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ThirdSdkDelegate.class)
public class ShadowThirdSdkDelegate {
    public static final String TAG = "GameEngine";

    @Implementation
    protected static void onCallbackWithSuccess() {
        Log.i(TAG, "onCallbackWithSuccess");
    }

    @Implementation
    protected static void onCallbackWithCancel() {
        Log.i(TAG, "onCallbackWithCancel");
    }

    @Implementation
    protected static void onCallbackWithFailed() {
        Log.i(TAG, "onCallbackWithFailed");
    }
}

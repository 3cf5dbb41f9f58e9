/*
 * Stand-in for one piece of the Android host that Robolectric leaves out: as on Android,
 * ActivityThread.getPackageManager() answers the sPackageManager that has been set, and
 * Robolectric's own package manager until one is. Registered with shadows= in
 * robolectric.properties.
 */
package stubs;

import android.app.ActivityThread;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityThread;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = ActivityThread.class, isInAndroidSdk = false)
public class ShadowHostActivityThread extends ShadowActivityThread {

    @Implementation
    public static Object getPackageManager() {
        Object packageManager = ReflectionHelpers.getStaticField(ActivityThread.class, "sPackageManager");
        return packageManager != null ? packageManager : ShadowActivityThread.getPackageManager();
    }
}

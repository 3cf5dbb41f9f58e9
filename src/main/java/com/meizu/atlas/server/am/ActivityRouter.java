/*
 * Finds the plugin activity an intent should start, first through the current plugin's own intent
 * filters and then through the registered routers in the order they were added; returns null when
 * no plugin is current.
 */
package com.meizu.atlas.server.am;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.meizu.atlas.server.pm.PluginApkManager;

import java.util.ArrayList;
import java.util.List;

public class ActivityRouter {

    private static List<Router> sRouters = new ArrayList<>();

    public static ActivityInfo resolveActivity(Intent intent) {
        if (PluginApkManager.getCurrentApkInfo() == null)
            return null;

        // A copy is retargeted to the current plugin's package with its component cleared, so this
        // step leaves the caller's intent untouched.
        Intent clone = new Intent(intent);
        clone.setComponent(null);
        clone.setPackage(PluginApkManager.getCurrentApkInfo().getPackageName());

        ActivityInfo info = PluginApkManager.getInstance().resolveActivityInfo(clone, 0);
        if (info != null) return info;

        for (Router router : sRouters) {
            Intent real = router.resolveRealIntent(intent);
            if (real != null) {
                ActivityInfo realInfo = PluginApkManager.getInstance().resolveActivityInfo(real, 0);
                if (realInfo != null) {
                    // The caller's intent carries the routed intent under key_deliver_intent, the
                    // same key ServcesManager reads back.
                    intent.putExtra("key_deliver_intent", real);
                    return realInfo;
                }
            }
        }

        return null;
    }

    public static void addRouter(Router r) {
        sRouters.add(r);
    }

    public interface Router {
        Intent resolveRealIntent(Intent proxy);
    }

}

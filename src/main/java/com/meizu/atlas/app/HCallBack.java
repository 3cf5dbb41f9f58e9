package com.meizu.atlas.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Message;

import com.meizu.atlas.reflect.Reflect;
import com.meizu.atlas.server.am.ProxyActivityCollection;
import com.meizu.atlas.server.pm.PluginApkManager;

import java.util.List;

/**
 * Callback of ActivityThread.mH. When a proxy activity that carries a plugin intent under
 * key_deliver_intent is about to launch, the plugin's intent and ActivityInfo take its place, so
 * the plugin activity is what the framework creates.
 */
public class HCallBack implements Handler.Callback {
    // ActivityThread.H message codes: a launch before Android P, a client transaction from P on.
    private static final int LAUNCH_ACTIVITY = 100;
    private static final int EXECUTE_TRANSACTION = 159;
    private static final String CLASS_NAME_LAUNCH_ACTIVITY_ITEM = "android.app.servertransaction.LaunchActivityItem";
    private static final String KEY_DELIVER_INTENT = "key_deliver_intent";

    private final Handler.Callback mOrigin;

    private HCallBack(Handler.Callback origin) {
        mOrigin = origin;
    }

    /**
     * A callback that mH already had is kept and still called.
     */
    public static void install() {
        Handler mH = Reflect.on(ActivityThreadCompat.getRealActivityThread()).get("mH");
        Reflect h = Reflect.on(mH);
        Handler.Callback origin = h.get("mCallback");
        if (!(origin instanceof HCallBack)) {
            h.set("mCallback", new HCallBack(origin));
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == LAUNCH_ACTIVITY) {
            deliverPluginIntent(msg.obj, "intent", "activityInfo");
        } else if (msg.what == EXECUTE_TRANSACTION) {
            List<?> items = Reflect.on(msg.obj).call("getCallbacks").get();
            if (items != null) {
                for (Object item : items) {
                    if (CLASS_NAME_LAUNCH_ACTIVITY_ITEM.equals(item.getClass().getName())) {
                        deliverPluginIntent(item, "mIntent", "mInfo");
                    }
                }
            }
        }
        // false lets mH handle the message itself.
        return mOrigin != null && mOrigin.handleMessage(msg);
    }

    private static void deliverPluginIntent(Object launch, String intentField, String infoField) {
        Reflect record = Reflect.on(launch);
        Intent intent = record.get(intentField);
        if (intent == null || intent.getComponent() == null
                || !ProxyActivityCollection.isProxyActivity(intent.getComponent().getClassName())) {
            return;
        }
        Intent pluginIntent = intent.getParcelableExtra(KEY_DELIVER_INTENT);
        if (pluginIntent == null) {
            return;
        }
        ActivityInfo info = PluginApkManager.getInstance().resolveActivityInfo(pluginIntent, 0);
        if (info != null) {
            record.set(intentField, pluginIntent);
            record.set(infoField, info);
        }
    }
}

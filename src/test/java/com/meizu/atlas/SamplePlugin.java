package com.meizu.atlas;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.app.servertransaction.ClientTransaction;
import android.app.servertransaction.ClientTransactionItem;
import android.app.servertransaction.LaunchActivityItem;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.meizu.atlas.core.AtlasCore;
import com.meizu.atlas.sample.SampleApplication;
import com.meizu.atlas.server.pm.PluginApkInfo;
import com.meizu.atlas.server.pm.PluginApkManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.List;

/**
 * The sample plugin that the build packs from src/test/plugin, loaded as a host app loads it,
 * each time into a new PluginApkManager (its singleton outlives a test).
 */
public final class SamplePlugin {
    public static final String APK = new File("target/plugin.apk").getAbsolutePath();
    public static final String UNPARSED_APK = new File("target/unparsed.apk").getAbsolutePath();
    public static final String SECOND_APK = new File("target/second.apk").getAbsolutePath();
    public static final String PACKAGE = "com.meizu.atlas.sample";

    public static void reset() {
        ReflectionHelpers.setStaticField(PluginApkManager.class, "sInstance", null);
        SampleApplication.EVENTS.clear();
    }

    public static PluginApkInfo load() {
        reset();
        Context context = RuntimeEnvironment.getApplication();
        AtlasCore.install(context);
        PluginApkInfo info = PluginApkManager.loadPluginApk(context, APK);
        idle();
        return info;
    }

    /**
     * Runs the main looper, where the plugin's Application is made. Making it leaves the plugin's
     * class loader as the thread's context loader; the JVM can't read resources through a
     * DexClassLoader, so the test thread gets its own back.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.currentThread().setContextClassLoader(SamplePlugin.class.getClassLoader());
    }

    /**
     * A service interface that notes each call's arguments in calls and answers with defaults.
     */
    public static <T> T recorder(Class<T> type, List<Object[]> calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            calls.add(args);
            Class<?> answer = method.getReturnType();
            return answer.isPrimitive() && answer != void.class ? Array.get(Array.newInstance(answer, 1), 0) : null;
        }));
    }

    /**
     * Hands mH's callback the launch of the activity that intent names, as the system sends it
     * from Android P on, and returns the launch item. The callback must leave the message to mH.
     */
    public static LaunchActivityItem launch(Intent intent) {
        LaunchActivityItem launch = ReflectionHelpers.callConstructor(LaunchActivityItem.class);
        ReflectionHelpers.setField(launch, "mIntent", intent);
        ClientTransaction transaction = ReflectionHelpers.callConstructor(ClientTransaction.class);
        ReflectionHelpers.callInstanceMethod(transaction, "addCallback", ClassParameter.from(ClientTransactionItem.class, launch));
        Handler mH = ReflectionHelpers.getField(RuntimeEnvironment.getActivityThread(), "mH");
        if (ReflectionHelpers.<Handler.Callback>getField(mH, "mCallback").handleMessage(Message.obtain(mH, 159, transaction))) {
            throw new AssertionError("mH's callback kept the launch from mH");
        }
        return launch;
    }
}

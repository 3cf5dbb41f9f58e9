package com.meizu.atlas.core;

import static com.meizu.atlas.SamplePlugin.PACKAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.ActivityThread;
import android.app.ISearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.ServiceManager;

import com.android.internal.telephony.ITelephony;
import com.meizu.atlas.SamplePlugin;
import com.meizu.atlas.app.HCallBack;
import com.meizu.atlas.app.PluginInstrumentation;
import com.meizu.atlas.server.DynamicProxy;
import com.meizu.atlas.server.pm.PluginApkInfo;
import com.meizu.atlas.server.pm.PluginApkManager;
import com.meizu.atlas.server.proxy.IAudioServiceProxy;
import com.meizu.atlas.server.proxy.ISearchManagerProxy;
import com.meizu.atlas.server.proxy.PackageManagerProxy;
import com.meizu.atlas.server.proxy.ServiceBinderProxy;
import com.meizu.atlas.server.proxy.TelephonyManagerProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AtlasCoreTest {
    private final Context host = RuntimeEnvironment.getApplication();
    private final List<String> told = new ArrayList<String>();
    private final InstallListener listener = new InstallListener() {
        @Override
        public void onSuccess() {
            told.add("success");
        }

        @Override
        public void onError(String message) {
            told.add("error " + message);
        }
    };

    private static Map<String, IBinder> serviceCache() {
        return ReflectionHelpers.getStaticField(ServiceManager.class, "sCache");
    }

    private static Object handlerOf(Object proxy) {
        return Proxy.getInvocationHandler(proxy);
    }

    @Test
    public void installHooksEachServiceAndTellsSuccess() {
        assertTrue(AtlasCore.install(host, listener));
        assertEquals(Arrays.asList("success"), told);
        for (String name : new String[]{"phone", "search", "audio", "notification", "appops", "account",
                "input_method", "alarm", "location", "window"}) {
            IBinder binder = serviceCache().get(name);
            assertTrue(name, handlerOf(binder) instanceof ServiceBinderProxy);
            assertTrue(name, handlerOf(binder.queryLocalInterface(name)) instanceof DynamicProxy);
        }
        assertTrue(handlerOf(ReflectionHelpers.getStaticField(AudioManager.class, "sService")) instanceof IAudioServiceProxy);
        assertTrue(handlerOf(ActivityThread.getPackageManager()) instanceof PackageManagerProxy);
        Object activityThread = RuntimeEnvironment.getActivityThread();
        assertTrue(ReflectionHelpers.getField(activityThread, "mInstrumentation") instanceof PluginInstrumentation);
        Handler mH = ReflectionHelpers.getField(activityThread, "mH");
        assertTrue(ReflectionHelpers.getField(mH, "mCallback") instanceof HCallBack);
    }

    @Test
    public void installStopsAtTheFirstFailureAndTellsIt() {
        Map<String, IBinder> cache = serviceCache();
        ReflectionHelpers.setStaticField(ServiceManager.class, "sCache", Collections.unmodifiableMap(new HashMap<String, IBinder>(cache)));
        try {
            assertFalse(AtlasCore.install(host, listener));
        } finally {
            ReflectionHelpers.setStaticField(ServiceManager.class, "sCache", cache);
        }
        assertEquals(Arrays.asList("error null"), told);
        assertTrue(ReflectionHelpers.getField(RuntimeEnvironment.getActivityThread(), "mInstrumentation") instanceof PluginInstrumentation);
    }

    @Test
    public void telephonyGetsTheHostPackageInPlaceOfThePlugins() throws Exception {
        PluginApkInfo plugin = SamplePlugin.load();
        TelephonyManagerProxy proxy = TelephonyManagerProxy.getInstance(host);
        Object real = proxy.getReal();
        List<Object[]> calls = new ArrayList<Object[]>();
        proxy.setReal(SamplePlugin.recorder(ITelephony.class, calls));
        try {
            ITelephony phone = ITelephony.Stub.asInterface(serviceCache().get("phone"));
            phone.getDeviceId(PACKAGE);
            phone.getLine1NumberForDisplay(1, PACKAGE, "feature");
            phone.getDeviceId("org.other");
            PluginApkManager.getInstance().setCurrentApkInfo(null);
            phone.getDeviceId(PACKAGE);

            // The real service's own exception reaches the caller, hooked or not.
            proxy.setReal(Proxy.newProxyInstance(ITelephony.class.getClassLoader(), new Class<?>[]{ITelephony.class},
                    (p, method, args) -> {
                        throw new SecurityException("denied");
                    }));
            assertThrows(SecurityException.class, () -> phone.getDeviceId(PACKAGE));
            PluginApkManager.getInstance().setCurrentApkInfo(plugin);
            assertThrows(SecurityException.class, () -> phone.getDeviceId(PACKAGE));
        } finally {
            proxy.setReal(real);
        }
        assertArrayEquals(new Object[]{host.getPackageName()}, calls.get(0));
        assertArrayEquals(new Object[]{1, host.getPackageName(), "feature"}, calls.get(1));
        assertArrayEquals(new Object[]{"org.other"}, calls.get(2));
        assertArrayEquals(new Object[]{PACKAGE}, calls.get(3));
    }

    @Test
    public void searchAsksForThePluginActivitysProxy() throws Exception {
        SamplePlugin.load();
        ISearchManagerProxy proxy = ISearchManagerProxy.getInstance(host);
        Object real = proxy.getReal();
        List<Object[]> calls = new ArrayList<Object[]>();
        proxy.setReal(SamplePlugin.recorder(ISearchManager.class, calls));
        ComponentName hostActivity = new ComponentName(host, "org.cocos2dx.cpp.AppActivity");
        try {
            ISearchManager search = ISearchManager.Stub.asInterface(serviceCache().get("search"));
            search.getSearchableInfo(new ComponentName(PACKAGE, PACKAGE + ".MainActivity"));
            search.getSearchableInfo(hostActivity);
        } finally {
            proxy.setReal(real);
        }
        assertEquals(new ComponentName(host, "com.meizu.atlas.server.am.OrientationLProxyActivity"), calls.get(0)[0]);
        assertEquals(hostActivity, calls.get(1)[0]);
    }
}

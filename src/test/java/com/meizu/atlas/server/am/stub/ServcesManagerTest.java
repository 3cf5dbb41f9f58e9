package com.meizu.atlas.server.am.stub;

import static com.meizu.atlas.SamplePlugin.PACKAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.IActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.meizu.atlas.SamplePlugin;
import com.meizu.atlas.sample.SampleApplication;
import com.meizu.atlas.sample.SampleService;
import com.meizu.atlas.server.DynamicProxy;
import com.meizu.atlas.server.proxy.ActivityManagerProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServcesManagerTest {
    private static final String WORK = PACKAGE + ".WORK";
    private final Context host = RuntimeEnvironment.getApplication();

    @Test
    public void hookedActivityManagerRoutesPluginServiceCalls() throws Exception {
        SamplePlugin.load();
        // Robolectric's ActivityManager.getService() ignores the hooked singleton, so the proxy is
        // made here as inject makes it.
        ActivityManagerProxy proxy = ActivityManagerProxy.getInstance(host);
        IActivityManager activityManager = (IActivityManager) DynamicProxy.newProxyInstance(proxy.getReal(), proxy);
        Object real = proxy.getReal();
        List<Object[]> calls = new ArrayList<Object[]>();
        proxy.setReal(SamplePlugin.recorder(IActivityManager.class, calls));
        Intent work = new Intent(WORK);
        Intent hostService = new Intent().setClassName(host, "org.cocos2dx.cpp.HostService");
        try {
            activityManager.startService(null, work, null, false, host.getPackageName(), null, 0);
            activityManager.bindServiceInstance(null, null, work, null, null, 0L, null, host.getPackageName(), 0);
            activityManager.startService(null, hostService, null, false, host.getPackageName(), null, 0);
            assertEquals(1, activityManager.stopService(null, work, null, 0));
            assertFalse(activityManager.stopServiceToken(new ComponentName(PACKAGE, PACKAGE + ".SampleService"), new MyFakeIBinder(), 0));
            activityManager.serviceDoneExecuting(new MyFakeIBinder(), 0, 0, 0, null);
            activityManager.serviceDoneExecuting(new Binder(), 0, 0, 0, null);
        } finally {
            proxy.setReal(real);
        }
        assertEquals(4, calls.size());
        for (Intent sent : new Intent[]{(Intent) calls.get(0)[1], (Intent) calls.get(1)[2]}) {
            assertEquals(ProxyService.class.getName(), sent.getComponent().getClassName());
            assertSame(work, sent.getParcelableExtra("key_deliver_intent"));
        }
        assertSame(hostService, calls.get(2)[1]);
        assertTrue(calls.get(3)[0] instanceof Binder);
    }

    @Test
    public void proxyServiceRunsThePluginServiceLifecycle() throws Exception {
        ServcesManager services = ServcesManager.getDefault();
        services.onDestroy();
        SamplePlugin.load();
        Intent deliver = new Intent().setClassName(host, ProxyService.class.getName())
                .putExtra("key_deliver_intent", new Intent(WORK));
        ServiceController<ProxyService> controller = Robolectric.buildService(ProxyService.class, deliver).create();
        controller.startCommand(0, 1).startCommand(0, 2);
        assertSame(SampleService.BINDER, controller.get().onBind(deliver));
        IBinder token = ReflectionHelpers.getField(SampleService.instance, "mToken");
        ComponentName name = new ComponentName(PACKAGE, PACKAGE + ".SampleService");
        assertFalse(services.stopServiceToken(name, token, 0));
        assertTrue(services.stopServiceToken(name, token, 1));
        assertFalse(controller.get().onUnbind(deliver));
        assertEquals(0, services.stopService(host, new Intent("none")));

        // A stop without an id (stopSelf()) stops whatever the latest start id.
        controller.startCommand(0, 3);
        assertTrue(services.stopServiceToken(name, ReflectionHelpers.getField(SampleService.instance, "mToken"), -1));

        controller.startCommand(0, 4).destroy();
        assertEquals(Arrays.asList("Application.onCreate", "onCreate", "onStartCommand 0", "onStartCommand 1", "onBind", "onUnbind",
                "onDestroy", "onCreate", "onStartCommand 0", "onUnbind", "onDestroy", "onCreate", "onStartCommand 0", "onDestroy"),
                SampleApplication.EVENTS);
    }
}

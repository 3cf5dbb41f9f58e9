package com.meizu.atlas.server.pm;

import static com.meizu.atlas.SamplePlugin.PACKAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Instrumentation;
import android.app.servertransaction.LaunchActivityItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;

import com.meizu.atlas.SamplePlugin;
import com.meizu.atlas.core.AtlasCore;
import com.meizu.atlas.loader.ApkClassLoader;
import com.meizu.atlas.sample.SampleApplication;
import com.meizu.atlas.server.am.ActivityRouter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PluginApkManagerTest {
    private static final String MAIN = PACKAGE + ".MainActivity";
    private static final String SHOW = PACKAGE + ".SHOW";
    private static final String PING = PACKAGE + ".PING";
    private static final String GROUP = PACKAGE + ".GROUP";
    private final Context host = RuntimeEnvironment.getApplication();

    @Test
    public void loadPluginApkPreparesPluginAndMakesItsApplication() {
        PluginApkInfo info = SamplePlugin.load();
        assertSame(info, PluginApkManager.getCurrentApkInfo());
        assertEquals(Process.myUid(), info.pkgInfo.services[0].applicationInfo.uid);
        assertEquals(SamplePlugin.APK, info.pkgInfo.activities[0].applicationInfo.sourceDir);
        assertTrue(new File(info.pkgInfo.applicationInfo.dataDir).isDirectory());
        assertTrue(info.apkLoader instanceof ApkClassLoader);
        Map<String, WeakReference<?>> loaded = ReflectionHelpers.getField(RuntimeEnvironment.getActivityThread(), "mPackages");
        assertSame(info.loadedApk, loaded.get(PACKAGE).get());
        assertSame(info.apkLoader, ReflectionHelpers.getField(info.loadedApk, "mClassLoader"));
        assertNotNull(PluginApkManager.getInstance().getActivityInfo(new ComponentName(PACKAGE, MAIN), 0));
        assertTrue(info.apkApplication instanceof SampleApplication);

        host.sendBroadcast(new Intent(PING));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Application.onCreate", "onReceive " + PING), SampleApplication.EVENTS);
        assertSame(info, PluginApkManager.loadPluginApk(host, SamplePlugin.APK));
        assertEquals(2, SampleApplication.EVENTS.size());
    }

    @Test
    public void pluginsLoadedBeforeTheMainLooperRunsEachGetTheirApplication() {
        SamplePlugin.reset();
        AtlasCore.install(host);
        PluginApkManager.loadPluginApk(host, SamplePlugin.APK);
        PluginApkInfo second = PluginApkManager.loadPluginApk(host, SamplePlugin.SECOND_APK);
        SamplePlugin.idle();
        assertEquals(Arrays.asList("Application.onCreate", "Application.onCreate"), SampleApplication.EVENTS);
        assertSame(ReflectionHelpers.getField(second.loadedApk, "mApplication"), second.apkApplication);
    }

    @Test(expected = InvalidParameterException.class)
    public void loadPluginApkRefusesMissingFile() {
        SamplePlugin.reset();
        PluginApkManager.loadPluginApk(host, "/no/such.apk");
    }

    @Test
    public void unparsedPluginIsCurrentButNotQueriedAndStartsItsFirstActivity() {
        SamplePlugin.load();
        PluginApkInfo info = PluginApkManager.loadPluginApk(host, SamplePlugin.UNPARSED_APK);
        assertSame(info, PluginApkManager.getCurrentApkInfo());
        String first = "com.meizu.atlas.unparsed.FirstActivity";
        assertNull(PluginApkManager.getInstance().getActivityInfo(new ComponentName(info.getPackageName(), first), 0));
        assertEquals(first, info.getMainActivityClassName());
    }

    @Test
    public void startMainActivityLeavesThroughProxyAndItsLaunchGetsPluginBack() {
        SamplePlugin.reset();
        Instrumentation base = ReflectionHelpers.getField(RuntimeEnvironment.getActivityThread(), "mInstrumentation");
        AtlasCore.install(host);
        PluginApkManager.startMainActivity(host, SamplePlugin.APK);
        assertEquals("Can not start an Activity from a non-Activity context.", ShadowToast.getTextOfLatestToast());
        assertNull(PluginApkManager.getCurrentApkInfo());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PluginApkManager.startMainActivity(activity, SamplePlugin.APK);
        SamplePlugin.idle();
        Intent proxy = ReflectionHelpers.callInstanceMethod(shadowOf(base), "getNextStartedActivity");
        assertEquals(new ComponentName(host, "com.meizu.atlas.server.am.OrientationLProxyActivity"), proxy.getComponent());
        Intent plugin = proxy.getParcelableExtra("key_deliver_intent");
        assertEquals(MAIN, plugin.getComponent().getClassName());

        // The system launches the proxy; mH's callback sees the launch first.
        LaunchActivityItem launch = SamplePlugin.launch(proxy);
        assertSame(plugin, ReflectionHelpers.getField(launch, "mIntent"));
        assertEquals(MAIN, ReflectionHelpers.<ActivityInfo>getField(launch, "mInfo").name);
    }

    @Test
    public void queriesAreAnsweredFromTheParsedPlugin() {
        SamplePlugin.load();
        PluginApkManager pm = PluginApkManager.getInstance();
        Intent show = new Intent(SHOW);
        assertEquals(2, pm.queryIntentActivities(show, null, 0).size());
        assertEquals(MAIN, pm.resolveActivityInfo(show, 0).name);
        assertNull(pm.resolveActivityInfo(new Intent(show).setPackage("org.other"), 0));
        assertTrue(pm.queryIntentActivities(new Intent("none"), null, 0).isEmpty());
        String settings = PACKAGE + ".SettingsActivity";
        assertEquals(settings, pm.resolveActivityInfo(new Intent().setClassName(PACKAGE, settings), 0).name);

        ActivityInfo receiver = pm.queryIntentReceivers(new Intent(PING), null, 0).get(0).activityInfo;
        assertTrue(pm.getReceiverIntentFilter(receiver).get(0).hasAction(PING));
        assertEquals(PACKAGE + ".SampleService", pm.resolveServiceInfo(new Intent(PACKAGE + ".WORK"), 0).name);
        assertEquals(PACKAGE + ".SampleProvider", pm.resolveContentProvider(PACKAGE + ".data", 0).name);
        assertEquals(GROUP, pm.getPermissionInfo(PING, 0).group);
        assertEquals(1, pm.queryPermissionsByGroup(GROUP, 0).size());
        assertEquals(GROUP, pm.getAllPermissionGroups(0).get(0).name);
        assertEquals(PACKAGE, pm.getInstalledApplications(0).get(0).packageName);

        assertEquals(MAIN, ActivityRouter.resolveActivity(show).name);
        Intent routed = new Intent(PACKAGE + ".ROUTED");
        assertNull(ActivityRouter.resolveActivity(routed));
        ActivityRouter.addRouter(intent -> routed.getAction().equals(intent.getAction()) ? new Intent(show) : null);
        assertEquals(MAIN, ActivityRouter.resolveActivity(routed).name);
        assertNotNull(routed.getParcelableExtra("key_deliver_intent"));
    }

    @Test
    public void hookedPackageManagerAnswersPluginAndPassesHostOn() throws Exception {
        PluginApkInfo info = SamplePlugin.load();
        IPackageManager packageManager = (IPackageManager) ActivityThread.getPackageManager();
        assertEquals(PACKAGE, packageManager.getPackageInfo(PACKAGE, 0L, 0).packageName);
        assertEquals(MAIN, packageManager.getActivityInfo(new ComponentName(PACKAGE, MAIN), 0L, 0).name);
        assertEquals(2, packageManager.queryIntentActivities(new Intent(SHOW), null, 0L, 0).getList().size());
        assertEquals(host.getPackageName(), packageManager.getApplicationInfo(host.getPackageName(), 0L, 0).packageName);

        assertNull(info.pkgInfo.permissions);
        PackageInfo withPermissions = info.getPackageInfo(PackageManager.GET_PERMISSIONS);
        assertEquals(PING, withPermissions.permissions[0].name);
        assertSame(withPermissions, info.getPackageInfo(PackageManager.GET_ACTIVITIES));
    }
}

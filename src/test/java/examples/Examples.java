package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.IActivityManager;
import android.app.Instrumentation;
import android.app.servertransaction.LaunchActivityItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.ServiceManager;
import android.preference.PreferenceManager;

import com.android.internal.telephony.ITelephony;
import com.github.megatronking.stringfog.lib.Base64Fog;
import com.meizu.atlas.SamplePlugin;
import com.meizu.atlas.core.AtlasCore;
import com.meizu.atlas.core.InstallListener;
import com.meizu.atlas.sample.SampleApplication;
import com.meizu.atlas.server.DynamicProxy;
import com.meizu.atlas.server.am.stub.ProxyService;
import com.meizu.atlas.server.pm.PluginApkInfo;
import com.meizu.atlas.server.pm.PluginApkManager;
import com.meizu.atlas.server.proxy.ActivityManagerProxy;
import com.meizu.atlas.server.proxy.TelephonyManagerProxy;
import com.meizu.gamesdk.offline.core.MzGameCenterPlatform;
import com.raltaFen.zuB721Ay.helper.C0nstant;
import com.raltaFen.zuB721Ay.helper.ExtractListener;
import com.raltaFen.zuB721Ay.helper.LogUtil;
import com.raltaFen.zuB721Ay.helper.ZipExtractor;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.ThirdSdkDelegate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.ShadowThirdSdkDelegate;

/**
 * The README's examples, run under Robolectric (the Android host here) with
 * mvn -q test -Dtest=Examples#name and the system properties that each names.
 */
@RunWith(RobolectricTestRunner.class)
public class Examples {
    private final Context host = RuntimeEnvironment.getApplication();

    /** -Dpp=10,201,300: plays the engine, one purchase per pricing point. */
    @Test
    public void game() {
        Robolectric.buildActivity(AppActivity.class).setup();
        for (String pp : System.getProperty("pp", "10").split(",")) {
            ShadowLog.clear();
            Bundle before = MzGameCenterPlatform.getLastOrder();
            AlertDialog tipBefore = ShadowAlertDialog.getLatestAlertDialog();
            ((ThirdSdkDelegate) ThirdSdkDelegate.getInstance2Jni()).notifyBilling2Pay(Integer.parseInt(pp.trim()));
            shadowOf(Looper.getMainLooper()).idle();
            Bundle order = MzGameCenterPlatform.getLastOrder();
            AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
            if (order != before) {
                System.out.println("  order to billing: app id " + order.getString("orderAppid") + ", price "
                        + order.getString("amount") + ", product " + order.getString("productId") + ", sign " + order.getString("sign"));
            } else if (tip != tipBefore) {
                System.out.println("  tip dialog: " + shadowOf(tip).getMessage());
            } else {
                System.out.println("  nothing happens");
            }
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ShadowThirdSdkDelegate.TAG)) {
                System.out.println("  native callback: " + item.msg);
            }
        }
    }

    /** -Dzip=path: LogUtil with the debug flag stored and not, then ZipExtractor on the zip. */
    @Test
    public void helpers() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(host);
        preferences.edit().putString(C0nstant.FLAG_ISDEBUG, Base64Fog.decode("eQ==", "Hello World")).commit();
        System.out.println("LogUtil, debug flag stored:");
        LogUtil.log("hello");
        preferences.edit().remove(C0nstant.FLAG_ISDEBUG).commit();
        System.out.println("LogUtil, debug flag not stored:");
        LogUtil.log("hello");
        System.out.println("ZipExtractor:");
        new ZipExtractor().extract(System.getProperty("zip"), new File(host.getCacheDir(), "unzipped").getPath(), "",
                new ExtractListener() {
                    @Override
                    public void start() {
                        System.out.println("  start");
                    }

                    @Override
                    public void progress(int i, int total) {
                        System.out.println("  progress " + i + "/" + total);
                    }

                    @Override
                    public void finish() {
                        System.out.println("  finish");
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** -Dapk=path (default: the sample plugin that the build packs from src/test/plugin). */
    @Test
    public void library() throws Exception {
        Instrumentation base = ReflectionHelpers.getField(RuntimeEnvironment.getActivityThread(), "mInstrumentation");
        System.out.println("install: " + AtlasCore.install(host, new InstallListener() {
            @Override
            public void onSuccess() {
                System.out.println("  onSuccess");
            }

            @Override
            public void onError(String message) {
                System.out.println("  onError " + message);
            }
        }));
        Map<String, IBinder> cache = ReflectionHelpers.getStaticField(ServiceManager.class, "sCache");
        for (Map.Entry<String, IBinder> service : cache.entrySet()) {
            System.out.println("  wrapped: " + service.getKey() + " " + Proxy.isProxyClass(service.getValue().getClass()));
        }

        SamplePlugin.reset();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PluginApkManager.startMainActivity(activity, System.getProperty("apk", SamplePlugin.APK));
        SamplePlugin.idle();
        PluginApkInfo info = PluginApkManager.getCurrentApkInfo();
        String pkg = info.getPackageName();
        System.out.println("plugin " + pkg + ", main activity " + info.getMainActivityClassName());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        System.out.println("launcher query: " + PluginApkManager.getInstance().queryIntentActivities(launcher, null, 0));
        Intent proxy = ReflectionHelpers.callInstanceMethod(shadowOf(base), "getNextStartedActivity");
        System.out.println("started: " + proxy + " carrying " + proxy.getParcelableExtra("key_deliver_intent"));
        System.out.println("Application made: " + info.apkApplication.getClass().getName());

        // The system launches the proxy: mH's callback sees the launch message first.
        LaunchActivityItem launch = SamplePlugin.launch(proxy);
        System.out.println("launch now carries " + ReflectionHelpers.getField(launch, "mIntent") + ", activity "
                + ReflectionHelpers.<ActivityInfo>getField(launch, "mInfo").name);

        TelephonyManagerProxy telephony = TelephonyManagerProxy.getInstance(host);
        Object realPhone = telephony.getReal();
        List<Object[]> phoneCalls = new ArrayList<Object[]>();
        telephony.setReal(SamplePlugin.recorder(ITelephony.class, phoneCalls));
        ITelephony.Stub.asInterface(cache.get("phone")).getDeviceId(pkg);
        telephony.setReal(realPhone);
        System.out.println("getDeviceId package: " + pkg + " before the hook, " + phoneCalls.get(0)[0] + " after");

        if (info.pkgInfo.services == null) {
            return;
        }
        ActivityManagerProxy activityManagerProxy = ActivityManagerProxy.getInstance(host);
        IActivityManager activityManager = (IActivityManager) DynamicProxy.newProxyInstance(activityManagerProxy.getReal(), activityManagerProxy);
        Object realActivityManager = activityManagerProxy.getReal();
        List<Object[]> amCalls = new ArrayList<Object[]>();
        activityManagerProxy.setReal(SamplePlugin.recorder(IActivityManager.class, amCalls));
        Intent service = new Intent().setComponent(new ComponentName(pkg, info.pkgInfo.services[0].name));
        activityManager.startService(null, service, null, false, host.getPackageName(), null, 0);
        Intent toProxy = (Intent) amCalls.get(0)[1];
        System.out.println("startService left as " + toProxy);
        Robolectric.buildService(ProxyService.class, toProxy).create().startCommand(0, 1);
        System.out.println("stopService: " + activityManager.stopService(null, service, null, 0));
        activityManagerProxy.setReal(realActivityManager);
        System.out.println("sample plugin's calls: " + SampleApplication.EVENTS);
    }
}

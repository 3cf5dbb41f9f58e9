/*
 * Runs plugin Service instances inside the host by hand, outside the system's own service
 * bookkeeping. Each public entry reads the real intent from the key_deliver_intent extra of the
 * intent the host received and resolves it to a plugin ServiceInfo. It then creates the service on
 * first use and calls the matching lifecycle method. Three maps share the state: fake token to
 * Service, service class name to Service, and token to the last start id handed out. Creation adds
 * to the first two, and destroy removes from all three.
 */
package com.meizu.atlas.server.am.stub;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import com.meizu.atlas.app.ActivityThreadCompat;
import com.meizu.atlas.app.CompatibilityInfoCompat;
import com.meizu.atlas.app.QueuedWorkCompat;
import com.meizu.atlas.reflect.Reflect;
import com.meizu.atlas.server.pm.PluginApkManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ServcesManager {
    /**
     * Keyed by the MyFakeIBinder made for each instance; stopServiceToken looks services up here
     * by the token it is given.
     */
    private Map<Object, Service> mTokenServices = new HashMap<>();
    /**
     * Keyed by ServiceInfo.name, so at most one instance per service class is tracked.
     */
    private Map<String, Service> mNameService = new HashMap<>();
    /**
     * Holds the id last passed to onStartCommand for each token; an entry is absent until the
     * first start.
     */
    private Map<Object, Integer> mServiceTaskIds = new HashMap<>();

    private static ServcesManager sServcesManager;

    private ServcesManager() {

    }

    /**
     * Takes the class lock on every call, so the instance is created at most once.
     */
    public static ServcesManager getDefault() {
        synchronized (ServcesManager.class) {
            if (sServcesManager == null) {
                sServcesManager = new ServcesManager();
            }
        }

        return sServcesManager;
    }

    public boolean hasServiceRunning() {
        if (mTokenServices.size() > 0 && mNameService.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Linear scan that compares by identity (==), not equals; returns null when the instance is
     * not tracked.
     */
    private Object findTokenByService(Service t) {
        Set<Object> tokens = mTokenServices.keySet();
        Service out;
        for (Object b : tokens) {
            out = mTokenServices.get(b);
            if (out == t) return b;
        }

        return null;
    }

    /**
     * Gets the LoadedApk for the plugin's ApplicationInfo through the current activity thread's
     * getPackageInfoNoCheck, which also takes a compatibility info from Honeycomb on, and returns
     * that LoadedApk's class loader. Returns null when there is no current activity thread.
     */
    private ClassLoader getClassLoader(ApplicationInfo applicationInfo) throws Exception {
        ActivityThreadCompat mainActivityThread = ActivityThreadCompat.currentActivityThread();
        if (mainActivityThread != null) {
            Reflect r = Reflect.on(mainActivityThread);
            Object loadedApk = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                loadedApk = r.call("getPackageInfoNoCheck",
                        applicationInfo,
                        CompatibilityInfoCompat.DEFAULT_COMPATIBILITY_INFO()).get();
            } else {
                loadedApk = r.call("getPackageInfoNoCheck", applicationInfo).get();
            }

            return Reflect.on(loadedApk).call("getClassLoader").get();
        }

        return null;
    }

    /**
     * Builds an ActivityThread CreateServiceData by reflection, holding a new fake token, the
     * plugin ServiceInfo and, from Honeycomb on, the default compatibility info, then has the real
     * activity thread create the service from it. The new Service is read back from the thread's
     * mServices under that token and the entry is removed, so from then on only this class tracks
     * the instance.
     */
    private void handleCreateServiceOne(Context base, Intent intent, final ServiceInfo serviceInfo) throws Exception {
        base.getPackageManager().resolveService(intent, 0);

        final Object at = ActivityThreadCompat.getRealActivityThread();
        Class createServiceDataClass = Class.forName(ActivityThreadCompat.activityThreadClass().getName() + "$CreateServiceData");
        final Object createServiceData = Reflect.newInstance(createServiceDataClass.getName()).get();

        // Each creation gets its own token, and the maps match it by identity because
        // MyFakeIBinder does not override equals.
        Object token = new MyFakeIBinder();

        Reflect.on(createServiceData).set("token", token);
        Reflect.on(createServiceData).set("info", serviceInfo);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Reflect.on(createServiceData).set("compatInfo", CompatibilityInfoCompat.DEFAULT_COMPATIBILITY_INFO());
        }

        Reflect.on(at).call("handleCreateService", createServiceData);
        Object services = Reflect.on(at).get("mServices");
        Service result = Reflect.on(services).call("get", token).get();
        Reflect.on(services).call("remove", token);
        mTokenServices.put(token, result);
        mNameService.put(serviceInfo.name, result);
    }

    private void handleOnStartOne(Intent intent, int flags, int proxyStartId) throws Exception {
        ServiceInfo serviceInfo = resolveService(intent);
        if (serviceInfo != null) {
            Service service = mNameService.get(serviceInfo.name);
            if (service != null) {
                // The extras may hold plugin Parcelable classes, so the plugin's class loader is
                // set before the service reads them, as in the other handlers.
                intent.setExtrasClassLoader(getClassLoader(serviceInfo.applicationInfo));

                //reset taskId
                Object token = findTokenByService(service);
                Integer startId = mServiceTaskIds.get(token);

                // Example: the first start passes id 0 (-1 + 1), the next 1. The stored value
                // always equals the id just passed; proxyStartId is not used.
                final Integer globalTaskId = (startId == null) ? -1 : startId;
                mServiceTaskIds.put(token, globalTaskId + 1);
                service.onStartCommand(intent, flags, globalTaskId + 1);

                QueuedWorkCompat.waitToFinish();
            }
        }
    }

    /**
     * Does nothing below Ice Cream Sandwich, where Service.onTaskRemoved does not exist.
     */
    private void handleOnTaskRemovedOne(Intent intent) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ServiceInfo serviceInfo = resolveService(intent);
            if (serviceInfo != null) {
                Service service = mNameService.get(serviceInfo.name);
                if (service != null) {
                    intent.setExtrasClassLoader(getClassLoader(serviceInfo.applicationInfo));
                    service.onTaskRemoved(intent);
                    QueuedWorkCompat.waitToFinish();
                }

                QueuedWorkCompat.waitToFinish();
            }
        }
    }

    /**
     * Calls onDestroy, then drops the instance from all three maps so the next start creates a new
     * one; with no running instance only the final wait runs.
     */
    private void handleOnDestroyOne(ServiceInfo serviceInfo) {
        Service service = mNameService.get(serviceInfo.name);
        if (service != null) {
            service.onDestroy();
            mNameService.remove(serviceInfo.name);

            Object token = findTokenByService(service);
            mTokenServices.remove(token);
            mServiceTaskIds.remove(token);

            QueuedWorkCompat.waitToFinish();
        }

        QueuedWorkCompat.waitToFinish();

    }

    /**
     * Returns the service's binder, or null when the intent does not resolve or no instance is
     * running.
     */
    private IBinder handleOnBindOne(Intent intent) throws Exception {
        ServiceInfo serviceInfo = resolveService(intent);
        if (serviceInfo != null) {
            Service service = mNameService.get(serviceInfo.name);
            if (service != null) {
                intent.setExtrasClassLoader(getClassLoader(serviceInfo.applicationInfo));
                return service.onBind(intent);
            }
        }

        return null;
    }

    private void handleOnRebindOne(Intent intent) throws Exception {
        ServiceInfo serviceInfo = resolveService(intent);
        if (serviceInfo != null) {
            Service service = mNameService.get(serviceInfo.name);
            if (service != null) {
                intent.setExtrasClassLoader(getClassLoader(serviceInfo.applicationInfo));
                service.onRebind(intent);
            }
        }
    }

    /**
     * Returns false when the intent does not resolve or no instance is running; otherwise returns
     * the service's own onUnbind result.
     */
    private boolean handleOnUnbindOne(Intent intent) throws Exception {
        ServiceInfo serviceInfo = resolveService(intent);
        if (serviceInfo != null) {
            Service service = mNameService.get(serviceInfo.name);
            if (service != null) {
                intent.setExtrasClassLoader(getClassLoader(serviceInfo.applicationInfo));
                return service.onUnbind(intent);
            }
        }
        return false;
    }

    /**
     * Creates the service if its class has no instance yet, then delivers the start. Returns -1 on
     * every path, including a missing extra or an intent that does not resolve.
     */
    public int onStart(Context base, Intent intent, int flags, int proxyStartId) throws Exception {
        Intent realIntent = intent.getParcelableExtra("key_deliver_intent");

        if (realIntent != null) {
            ServiceInfo serviceInfo = resolveService(realIntent);

            if (serviceInfo != null) {
                Service service = mNameService.get(serviceInfo.name);
                if (service == null) {
                    handleCreateServiceOne(base, intent, serviceInfo);
                }

                handleOnStartOne(realIntent, flags, proxyStartId);
            }
        }

        return -1;
    }

    public void onTaskRemoved(Context base, Intent intent) throws Exception {
        Intent realIntent = intent.getParcelableExtra("key_deliver_intent");

        if (realIntent != null) {
            ServiceInfo serviceInfo = resolveService(realIntent);

            if (serviceInfo != null) {
                Service service = mNameService.get(serviceInfo.name);
                if (service == null) {
                    handleCreateServiceOne(base, intent, serviceInfo);
                }

                handleOnTaskRemovedOne(realIntent);
            }
        }
    }

    /**
     * Returns null when there is no routed intent or it does not resolve; otherwise creates the
     * service if needed and returns its onBind result.
     */
    public IBinder onBind(Context base, Intent intent) throws Exception {
        Intent realIntent = intent.getParcelableExtra("key_deliver_intent");

        if (realIntent != null) {
            ServiceInfo serviceInfo = resolveService(realIntent);
            if (serviceInfo == null) {
                return null;
            }
            Service service = mNameService.get(serviceInfo.name);
            if (service == null) {
                handleCreateServiceOne(base, intent, serviceInfo);
            }

            return handleOnBindOne(realIntent);
        }

        return null;
    }

    /**
     * Creates the service first, as onBind does, so a rebind can reach a service that had no
     * instance.
     */
    public void onRebind(Context base, Intent intent) throws Exception {
        Intent realIntent = intent.getParcelableExtra("key_deliver_intent");

        if (realIntent != null) {
            ServiceInfo serviceInfo = resolveService(realIntent);
            if (serviceInfo == null) {
                return;
            }
            Service service = mNameService.get(serviceInfo.name);
            if (service == null) {
                handleCreateServiceOne(base, intent, serviceInfo);
            }

            handleOnRebindOne(realIntent);
        }
    }

    /**
     * Unlike the other entries, this never creates the service: with no instance it returns false.
     */
    public boolean onUnbind(Intent intent) throws Exception {
        Intent realIntent = intent.getParcelableExtra("key_deliver_intent");

        if (realIntent != null) {
            ServiceInfo serviceInfo = resolveService(realIntent);
            if (serviceInfo == null) {
                return false;
            }
            Service service = mNameService.get(serviceInfo.name);
            if (service == null) {
                return false;
            }

            return handleOnUnbindOne(realIntent);
        }

        return false;
    }

    /**
     * Takes the plugin intent directly, not from the extra, then calls onUnbind and onDestroy.
     * Returns 1 whenever the intent resolves, even when no instance was running, and 0 otherwise.
     */
    public int stopService(Context base, Intent intent) throws Exception {
        ServiceInfo serviceInfo = resolveService(intent);

        if (serviceInfo != null) {
            handleOnUnbindOne(intent);
            handleOnDestroyOne(serviceInfo);
            return 1;
        }

        return 0;
    }

    /**
     * Stops only when startId equals the latest id given to onStartCommand, or is negative (a stop
     * without an id). Example: after starts 0 and 1, a stop with 0 returns false and the service
     * keeps running.
     */
    public boolean stopServiceToken(ComponentName className, IBinder token, int startId) throws Exception {
        // An unknown token returns false at once, and so does a service whose token never received
        // a start id.
        Service service = mTokenServices.get(token);

        if (service != null) {
            //check startId
            Integer globalTaskId = mServiceTaskIds.get(token);
            if (globalTaskId == null) return false;
            if (startId >= 0 && startId != globalTaskId) return false;

            // An explicit intent built from className resolves the ServiceInfo and is the intent
            // passed to onUnbind.
            Intent intent = new Intent();
            intent.setComponent(className);

            ServiceInfo serviceInfo = resolveService(intent);
            if (serviceInfo != null) {
                handleOnUnbindOne(intent);
                handleOnDestroyOne(serviceInfo);

                return true;
            }
        }

        return false;
    }

    /**
     * Destroys every tracked instance and then empties all three maps, without going through
     * handleOnDestroyOne.
     */
    public void onDestroy() {
        for (Service service : mTokenServices.values()) {
            service.onDestroy();
        }
        mTokenServices.clear();
        mServiceTaskIds.clear();
        mNameService.clear();
        QueuedWorkCompat.waitToFinish();
    }

    /**
     * Resolves against PluginApkManager with flags 0; a null result makes every caller skip the
     * service.
     */
    private static ServiceInfo resolveService(Intent intent) {
        return PluginApkManager.getInstance().resolveServiceInfo(intent, 0);
    }
}

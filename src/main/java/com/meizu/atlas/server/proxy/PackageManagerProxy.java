package com.meizu.atlas.server.proxy;

import android.content.Context;
import android.content.pm.PackageManager;

import com.meizu.atlas.app.ActivityThreadCompat;
import com.meizu.atlas.reflect.Reflect;
import com.meizu.atlas.server.BaseHookHandle;
import com.meizu.atlas.server.DynamicProxy;
import com.meizu.atlas.server.handle.packagemanager.PackageManagerHookHandle;

public class PackageManagerProxy extends DynamicProxy {

    private static PackageManagerProxy sInstance;

    /**
     * The real package manager is read once, here; later contexts passed to getInstance have no
     * effect.
     */
    private PackageManagerProxy(Context hostContext) {
        super(ActivityThreadCompat.getPackageManager(), hostContext);
    }

    public static PackageManagerProxy getInstance(Context context) {
        if (sInstance == null) {
            synchronized (PackageManagerProxy.class) {
                if (sInstance == null) {
                    sInstance = new PackageManagerProxy(context);
                }
            }
        }
        return sInstance;
    }

    public static void install(Context hostContext) {
        PackageManagerProxy.getInstance(hostContext).inject();
    }


    private void inject() {
        // Replace the package manager held by ActivityThread with the proxy
        ActivityThreadCompat.setPackageManager(newProxyInstance(getReal(), this));
    }

    @Override
    protected BaseHookHandle createHookHandle(Context hostContext) {
        return new PackageManagerHookHandle(hostContext);
    }

    /**
     * Copies ActivityThread's sPackageManager into mPM of this context's PackageManager, which may
     * still hold the object it cached earlier. Reflection failures are printed and swallowed.
     */
    public static void fixContextPackageManager(Context hostContext) {
        try {
            Object realPackageManager = Reflect.on(ActivityThreadCompat.getRealActivityThread()).
                    get("sPackageManager");
            PackageManager packageManager = hostContext.getPackageManager();
            Object mPackageManager = Reflect.on(packageManager).get("mPM");
            // Reference comparison: the field is written only when it points at a different
            // object.
            if (mPackageManager != realPackageManager) {
                Reflect.on(packageManager).set("mPM", realPackageManager);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

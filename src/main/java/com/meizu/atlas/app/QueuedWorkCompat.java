package com.meizu.atlas.app;

import com.meizu.atlas.reflect.Reflect;

public class QueuedWorkCompat {

    /**
     * Blocks until pending SharedPreferences writes are done, as the framework does after each
     * service lifecycle call.
     */
    public static void waitToFinish() {
        Reflect.on("android.app.QueuedWork").call("waitToFinish");
    }
}

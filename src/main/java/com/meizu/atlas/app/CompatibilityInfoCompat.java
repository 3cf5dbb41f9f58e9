/*
 * Reads the hidden static DEFAULT_COMPATIBILITY_INFO field of
 * android.content.res.CompatibilityInfo by reflection, returned as a plain Object.
 */
package com.meizu.atlas.app;

import com.meizu.atlas.reflect.Reflect;

public class CompatibilityInfoCompat {

    /**
     * The hidden CompatibilityInfo.DEFAULT_COMPATIBILITY_INFO.
     */
    public static Object DEFAULT_COMPATIBILITY_INFO() {
        return Reflect.on("android.content.res.CompatibilityInfo").get("DEFAULT_COMPATIBILITY_INFO");
    }
}

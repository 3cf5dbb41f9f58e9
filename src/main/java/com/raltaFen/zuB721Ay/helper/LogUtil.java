/*
 * Prints a message to standard output with a fixed prefix, but only when a debug flag read from
 * shared preferences equals an expected value. The prefix, the expected value and a placeholder
 * text are decoded with Base64Fog at runtime.
 */
package com.raltaFen.zuB721Ay.helper;

import android.text.TextUtils;

import com.github.megatronking.stringfog.lib.Base64Fog;
import com.raltaFen.zuB721Ay.C0reC0ntext;

/**
 * @类名：LogUtil
 * @包名：com.raltaFen.zuB721Ay.helper
 * @描述：日志
 */
public final class LogUtil {
    private static String prefix = Base64Fog.decode("KwoBQgxZOV8BQhckARgHBxp3", "Hello World");

    public static void log(String msg) {
        SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(C0reC0ntext.getInstance().getContext());
        String isDebug = sharedPreferencesHelper.getSharedPreferences(C0nstant.FLAG_ISDEBUG);
        // The flag is read again on every call, so a change to the stored value takes effect at
        // once. A missing or empty flag prints nothing.
        if (!TextUtils.isEmpty(isDebug) && isDebug.equals(Base64Fog.decode("eQ==", "Hello World"))) {
            if (!TextUtils.isEmpty(msg)) {
                System.out.println(prefix + msg);
            } else {
                // A null or empty message prints the prefix followed by the decoded placeholder
                // instead.
                System.out.println(prefix + Base64Fog.decode("JAoLTCYAPhxSAhEkCQ==", "Hello World"));
            }
        }
    }
}

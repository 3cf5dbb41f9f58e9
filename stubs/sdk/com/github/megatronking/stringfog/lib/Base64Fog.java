/*
 * Stand-in for StringFog's Base64Fog (outside code). The strings that the app hides from readers
 * stay hidden: decode returns its input unchanged.
 */
package com.github.megatronking.stringfog.lib;

public final class Base64Fog {

    public static String decode(String data, String key) {
        return data;
    }
}

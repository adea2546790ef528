/*
 * True only for a non-null string with at least one character.
 */
package com.cocos.game.util;

public class StringUtils {
    public static boolean isNotEmpty(String str) {
        return str != null && str.length() > 0;
    }
}

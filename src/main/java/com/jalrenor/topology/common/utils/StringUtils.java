/*
 * Null-safe emptiness and blankness tests on strings, each negative form being the exact inverse
 * of its positive one.
 */
package com.jalrenor.topology.common.utils;

import lombok.experimental.UtilityClass;

@UtilityClass
public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /**
     * Null, empty and whitespace-only strings are blank.
     */
    public static boolean isBlank(String value) {
        // String.isBlank tests every code point with Character.isWhitespace, so " \t\n" is blank.
        return value == null || value.isBlank();
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }
}

/*
 * Answers whether a map holds at least one entry, treating null as empty.
 */
package com.jalrenor.topology.common.utils;

import java.util.Map;

import lombok.experimental.UtilityClass;

@UtilityClass
public class MapUtils {

    public static boolean isNotNullOrEmpty(Map<?, ?> map) {
        return map != null && !map.isEmpty();
    }
}

/*
 * Answers whether a collection holds at least one element, treating null as empty.
 */
package com.jalrenor.topology.common.utils;

import java.util.Collection;

import lombok.experimental.UtilityClass;

@UtilityClass
public class CollectionUtils {

    public static boolean isNotNullOrEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }
}

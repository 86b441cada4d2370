/*
 * Stand-in for the storage library's DaoUtils: value conversions for columns.
 */
package org.jalrenor.storage.util;

import lombok.experimental.UtilityClass;

@UtilityClass
public class DaoUtils {

    /**
     * Booleans are stored as 1 or 0 in a small integer column on every platform.
     */
    public static byte booleanAsByte(boolean value) {
        return (byte) (value ? 1 : 0);
    }
}

/*
 * Reports whether every given class name can be loaded and initialized through Class.forName; no
 * names yields true.
 */
package com.welnotix.metrics.cost.util;

public final class ClassUtils {

    private ClassUtils() {
    }

    public static boolean isPresent(final String... classNames) {
        try {
            for (final String className : classNames) {
                Class.forName(className);
            }
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }
}

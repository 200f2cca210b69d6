/*
 * Closes any Closeable without throwing: a null argument is skipped and an exception from close is
 * swallowed.
 */
package com.obravan.sdk.common.utils;

import java.io.Closeable;

public class IOUtils {

    /**
     * Closes quietly; null is allowed.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }
}

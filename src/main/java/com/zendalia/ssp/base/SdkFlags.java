/*
 * Process-wide static flag named initialized, false until something assigns it.
 */
package com.zendalia.ssp.base;

public final class SdkFlags {
    public static boolean initialized = false;
}

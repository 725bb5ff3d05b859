/*
 * Integer codes for three native ad layouts, by image count and size.
 */
package com.zendalia.fs.sdk;

public class HjNaviteType {
    public static final int NATIVE_3IMAGE = 0;
    public static final int NATIVE_1IMAGE_SMALL = 1;
    public static final int NATIVE_1IMAGE_BIG = 2;
}

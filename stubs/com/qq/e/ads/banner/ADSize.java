// GDT stand-in (the GDT ad SDK can't be had here): the one banner size the project asks for.
package com.qq.e.ads.banner;

public enum ADSize {
    BANNER
}

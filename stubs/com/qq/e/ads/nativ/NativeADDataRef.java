// GDT stand-in (the GDT ad SDK can't be had here): a GDT native ad's data; only dead code of the
// project names it, so this is a declaration.
package com.qq.e.ads.nativ;

public interface NativeADDataRef {
}

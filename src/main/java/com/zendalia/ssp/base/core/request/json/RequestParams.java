/*
 * Holds the caller's inputs for one ad request; RequestJsonBuilder reads appId, packageName,
 * adSlotId and adSlotSize from it.
 */
package com.zendalia.ssp.base.core.request.json;

import com.zendalia.ssp.base.core.common.ConstantPool;

public final class RequestParams {
    public String appId;
    public String adSlotId;
    /**
     * Not set by the constructor; it stays null until assigned, which yields a 0 by 0 slot in the
     * request.
     */
    public int[] adSlotSize;
    public ConstantPool.AdType config;
    /**
     * Package-private, so only classes in this package, such as RequestJsonBuilder, can read it.
     */
    String packageName;

    public RequestParams(String appId, String adSlotId, String packageName, ConstantPool.AdType config) {
        this.appId = appId;
        this.adSlotId = adSlotId;
        this.packageName = packageName;
        this.config = config;
    }
}

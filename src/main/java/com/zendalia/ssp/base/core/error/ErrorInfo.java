/*
 * Context of one failed ad request; reportError fills the package-private code and message, then
 * serializes every field.
 */
package com.zendalia.ssp.base.core.error;

import com.zendalia.ssp.base.core.common.ConstantPool;

public final class ErrorInfo {
    public String responseId;
    public long requestTime;//请求广告数据的时间
    public long returnTime;//广告数据返回的时间
    public String appId;
    public String adSlotId;
    public ConstantPool.AdType adType;//广告类型
    int errorCode; //错误码
    String errorMsg;//错误信息


}

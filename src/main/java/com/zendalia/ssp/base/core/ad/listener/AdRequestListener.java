package com.zendalia.ssp.base.core.ad.listener;

import java.util.List;

import com.zendalia.ssp.base.core.request.json.AdRequest;

/**
 * @ClassName: AdRequestListener
 * @Description: 广告请求结果回调接口
 * 
 */
public interface AdRequestListener {
    /**
     * 开始进行广告请求时回调
     */
    public void onStart();

    /**
     * 广告请求成功回调
     * 
     * @param adRequest
     */
    public void onAdReach(AdRequest adRequest);
    
    /**
     * 【自动化】 广告请求成功回调
     *
     * @param adRequestList
     */
    public void onNativeAdReach(List<AdRequest> adRequestList);

    /**
     * 广告请求失败回调
     * 
     * @param msg
     * @param code
     */
    public void onAdError(String msg, int code);
}

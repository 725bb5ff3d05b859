package com.zendalia.ssp.base.core.ad.listener;

/** 
* @ClassName: ClickAdListener
* @Description: 监听广告点击行为的接口
 */
public interface ClickAdListener {
	// 点击广告监听回调
	public void onClickAdStateChang(int clickState);
}

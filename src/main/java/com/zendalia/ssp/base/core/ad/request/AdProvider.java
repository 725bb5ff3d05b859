package com.zendalia.ssp.base.core.ad.request;

import android.content.Context;
import android.view.View;

import com.zendalia.ssp.base.core.ad.listener.AdRequestListener;
import com.zendalia.ssp.base.core.ad.listener.ClickAdListener;
import com.zendalia.ssp.base.core.ad.listener.TrackerTaskListener;
import com.zendalia.ssp.base.core.error.ErrorInfo;
import com.zendalia.ssp.base.core.request.json.AdRequest;
import com.zendalia.ssp.base.core.request.json.RequestParams;

/**
 * 
 * @ClassName: AdProvider
 * @Description: 广告提供者接口
 * 
 */
public interface AdProvider {

	/**
	 * 广告请求
	 * 
	 * @param requestParams
	 *            请求参数
	 * @param listener
	 *            广告请求回执，判断广告是否获取成功
	 */
	public void requestAd(RequestParams requestParams, ErrorInfo errorInfo, AdRequestListener listener);

	/**
	 * 参数统计监测
	 */

	public void reportTracker(AdRequest adRequest, int eventType);
	/**
	 *  处理点击广告
	 * @param adRequest
	 */
	public void clickAd(AdRequest adRequest);
	/**
	 * 参数统计监测回调
	 * 
	 * @param trackerTaskListener
	 */
	public void setTrackerTaskListener(TrackerTaskListener trackerTaskListener);

	/**
	 * 点击广告监听回调
	 * 
	 * @param listener
	 */
	public void setClickAdListener(ClickAdListener listener);

	/**
	 * 下载大图的
	 * @Title: loadImage 
	*/
	public void loadImage(View imageV, String url);

	/**
	 * 创建Renderer
	 * @param context
	 * @return
	 */
	public AdViewRenderer createRenderer(Context context, int width, int height);
}

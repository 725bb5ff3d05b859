package com.zendalia.ssp.base.core.ad.listener;

/** 
* @ClassName: TrackerTaskListener
* @Description: 参数统计任务回调
  */
public interface TrackerTaskListener {
	/**
	 * 回调完成接口
	 */
	public void onComplete();
}

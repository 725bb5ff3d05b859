package com.zendalia.ssp.base.core.ad.listener;

import android.graphics.Canvas;

/** 
* @Description: 写图工具回调，由实现方执行写图操作
 */
public interface CanvasPainter {
	/**
	 * 可以在这里实行写图操作
	 * @param c
	 */
	public void draw(Canvas c);
}

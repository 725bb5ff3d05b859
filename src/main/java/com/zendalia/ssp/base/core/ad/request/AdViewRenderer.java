/*
 * Declares what an ad renderer must offer: turning an AdRequest into a View, reporting readiness,
 * accepting a CanvasPainter for custom drawing, and helpers that draw padded text and a
 * proportional frame on a Canvas.
 */
package com.zendalia.ssp.base.core.ad.request;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import com.zendalia.ssp.base.core.ad.listener.CanvasPainter;
import com.zendalia.ssp.base.core.request.json.AdRequest;

public interface AdViewRenderer {

	public boolean renderAdView(AdRequest adRequest);

	public boolean isReady();

	public void setDrawListener(CanvasPainter canvasPainter);

	public View getView();

	public RectF drawTextRect(Canvas canvas, String text, int textSize, int marginAll, int paddingAll, int gravity,
							  boolean fillStyle);

	public void drawFrame(Canvas canvas, float proportion);
}

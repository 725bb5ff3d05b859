package com.zendalia.ssp.base.core.reward;

import android.view.View;

import com.zendalia.ssp.base.core.request.json.AdRequest;

/**
 * What a native response asks of its ad: images, the impression check, clicks and trackers.
 */
public interface AdOperator {

	void loadImage(View view, String url);

	void checkView(View view, AdRequest adRequest);

	void clickAd(AdRequest adRequest);

	void reportTracker(AdRequest adRequest, int trackType);
}

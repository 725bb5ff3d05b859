/*
 * Entry point for fetching an ad. requestAd is static, so it needs no instance: each call builds a
 * new AdLoader from the parameters, error info and listener, then starts it. getInstance creates
 * one shared instance on first use, under the class lock.
 */
package com.zendalia.ssp.base.core.ad.request2;

import com.zendalia.ssp.base.core.ad.listener.AdRequestListener;
import com.zendalia.ssp.base.core.request.json.RequestParams;
import com.zendalia.ssp.base.core.error.ErrorInfo;

/**
 * 获取广告
 *
 */
public final class AdRequester {
	private static AdRequester instance;

	private AdRequester() {
	}

	public static synchronized AdRequester getInstance() {
		if (instance == null) {
			instance = new AdRequester();
		}
		return instance;
	}

	public static void requestAd(RequestParams requestParams,
								 ErrorInfo errorInfo, AdRequestListener adRequestListener) {
		new AdLoader(requestParams, errorInfo, adRequestListener).start();
	}
}

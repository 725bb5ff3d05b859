/*
 * Handles what happens when an ad is clicked, and passes ad requests, image loading and view
 * creation on to other helpers. clickAd tries the ad's deep link first, then checks the network
 * and clickUrl, then acts on interactionType: it shows the URL in a dialog, downloads or opens an
 * app, opens another deep link, or opens a browser. Downloads go through startDownload and
 * createDownloadTask, whose listener turns download events into state codes on clickListener.
 * reportTracker sends tracking URLs for each step, and sends impression, click and deep-link
 * reports once per request.
 */
package com.zendalia.ssp.base.core;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.zendalia.ssp.base.core.common.ConstantPool;
import com.zendalia.ssp.base.SdkFlags;
import com.zendalia.ssp.base.core.ad.listener.AdRequestListener;
import com.zendalia.ssp.base.core.ad.listener.ClickAdListener;
import com.zendalia.ssp.base.core.ad.listener.TrackerTaskListener;
import com.zendalia.ssp.base.core.ad.request.AdProvider;
import com.zendalia.ssp.base.core.ad.request.AdViewRenderer;
import com.zendalia.ssp.base.core.ad.request2.AdRequester;
import com.zendalia.ssp.base.core.download.DownloadTaskManager;
import com.zendalia.ssp.base.core.download.DstLinkTask;
import com.zendalia.ssp.base.core.download.listener.DownloadActionListener;
import com.zendalia.ssp.base.core.download.listener.DownloadProgressListener;
import com.zendalia.ssp.base.core.download.item.DownloadItem;
import com.zendalia.ssp.base.core.error.ErrorInfo;
import com.zendalia.ssp.base.core.error.ErrorReporter;
import com.zendalia.ssp.base.core.image.ImageLoader;
import com.zendalia.ssp.base.core.render.AdImageView;
import com.zendalia.ssp.base.core.request.json.AdRequest;
import com.zendalia.ssp.base.core.request.json.RequestParams;
import com.zendalia.ssp.base.core.track.TrackManager;
import com.zendalia.ssp.base.core.webdialog.AdDialog;
import com.zendalia.ssp.base.util.CacheKeys;
import com.zendalia.ssp.base.util.DeviceInfo;
import com.zendalia.ssp.base.util.Logger;
import com.zendalia.ssp.base.util.NetworkUtils;
import com.zendalia.ssp.base.util.SdkUtil;

import java.net.URISyntaxException;
import java.util.Arrays;

/**
 * 点击广告处理类
 */
public class AdClickHandler implements AdProvider {

	/**
	 * Used to build dialogs, reach the download manager and package manager, and start deep-link
	 * activities.
	 */
	Context mContext;
	/**
	 * Receives the numeric click and download state codes; it may be null, and every use checks
	 * for that first.
	 */
	ClickAdListener clickListener;
	/**
	 * Passed to TrackManager on every reportTracker call; it is null until setTrackerTaskListener
	 * runs.
	 */
	private TrackerTaskListener trackerListener;

	public AdClickHandler(Context context) {
		mContext = context;
	}

	@Override
	public synchronized void setTrackerTaskListener(TrackerTaskListener listener) {
		this.trackerListener = listener;	
	}
	
	@Override
	public void setClickAdListener(ClickAdListener listener) {
		clickListener = listener;
	}
	
	/**
	 * Holds the ErrorInfo from the most recent requestAd call; onDownloadError reports against it,
	 * so it is null if no request was made.
	 */
	private ErrorInfo mErrorInfo;
    @Override
	public synchronized void requestAd(RequestParams params,ErrorInfo errorInfo,AdRequestListener adListener) {
        this.mErrorInfo = errorInfo;
		AdRequester.requestAd(params,errorInfo,adListener);
	}
	
	/**
	 * 广告被点击
	 */
	@Override
	public void clickAd(final AdRequest request) {
		// A click stops at the first step that handles it: a deep link that opens, then no
		// network, then an empty clickUrl, and finally the interactionType switch.
		Logger.info("clickAd----" + Logger.formatTime(System.currentTimeMillis()));
		boolean initialized = SdkFlags.initialized;
		//1.优先尝试打开DeepLink
		String deepLinkUrl = request.deepLink;
		// A deep link in deepLink wins over every interactionType. On success it also reports type 6.
		// If it fails, the click falls through to the normal handling below.
		if(!TextUtils.isEmpty(deepLinkUrl) && openDeepLink(request,deepLinkUrl,true)) {
			return;
		}
		
		//2. 判断网络，无网络，结束
		if (NetworkUtils.getNetworkType() == -1) {
			Logger.warn("点击广告时当前网络不可用");
			SdkUtil.showToast("无网络");
			return;
		}
		
		// Reached only when there is no deep link or it failed to open, and a network is
		// available; an empty clickUrl ends the click with only a log line.
		if(TextUtils.isEmpty(request.clickUrl)){
			Logger.warn("点击地址为空");
			return;
		}
		// Only types 1 to 4 are handled; any other value does nothing after the checks above.
		switch(request.interactionType){
		//腾讯数据
		case 1:{
			// Each placeholder is replaced with the recorded touch or size value, for example
			// downX 120 turns every "__DOWN_X__" into "120". The result is written back into
			// request.clickUrl, so later clicks on the same request find no placeholders left.
			if(request.useMacroSet){
				request.clickUrl = request.clickUrl.replace("__DOWN_X__", request.downX+"");
				request.clickUrl = request.clickUrl.replace("__DOWN_Y__", request.downY+"");
				request.clickUrl = request.clickUrl.replace("__UP_X__", request.upX+"");
				request.clickUrl = request.clickUrl.replace("__UP_Y__", request.upY+"");			
				request.clickUrl = request.clickUrl.replace("__WIDTH__", request.adWidth+"");
				request.clickUrl = request.clickUrl.replace("__HEIGHT__", request.adHeight+"");
				Log.d("ad","getTencentUrl :"+request.clickUrl);
			}
			String url = request.clickUrl;
			// The dialog gets clickListener so it can report its own state changes.
			AdDialog ad = new AdDialog(mContext,request);
			ad.setCallback(clickListener);
			ad.showUrl(url);
			return;
		}
		//下载数据
		case 2:
			// packageName is taken as the package name here.
			String pkg = request.packageName.trim();
			boolean appInstalled = DownloadTaskManager.getInstance(mContext).isAppInstalled(pkg);
			// If the app is installed, the click ends here whether or not openApp succeeds; only
			// an app that is not installed leads to a download.
			if (appInstalled) {
				if (DownloadTaskManager.getInstance(mContext).openApp(pkg, -1)) {// 打开已安装 app
					Logger.info("打开 已安装 app--->" + pkg);
					break;
				}
			}
			// The confirmation dialog appears only when the network type is not 2 and the
			// preference is true, which is the default when the key is missing; otherwise the
			// download starts at once.
			if(appInstalled == false){					
				// 提示用户是否要用当前网络
				if (NetworkUtils.getNetworkType() != 2
						&& SdkUtil.getAdInfoPrefs().getBoolean(ConstantPool.SWICH_DWLCONFIRM, true)) {
					AlertDialog d;
					d = new AlertDialog.Builder(mContext)
							.setTitle("提示")
							.setMessage("确认使用移动网络进行下载？")
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// The cancel button and dismissing the dialog both
											// report 33, so the listener cannot tell them apart.
											if (clickListener != null)
												clickListener.onClickAdStateChang(33);
										}
									})
							.setPositiveButton("确认",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Confirming reports 34 and then starts the download.
											if (clickListener != null)
												clickListener.onClickAdStateChang(34);
											startDownload(request);
										}
									})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									if (clickListener != null)
										clickListener.onClickAdStateChang(33);
								}
							}).create();
					if (d != null) {
						if (!d.isShowing()) {
							d.show();
						}
						// State 32 is reported when the dialog is created, not when the user
						// answers it.
						if (clickListener != null)
							clickListener.onClickAdStateChang(32);
					}
				}else{
					startDownload(request);
				}
			}
			return;
		//DeepLink数据
		case 4:
			// The click URL itself is used as the deep link; needContinue is false, so only the
			// click is reported, and if the link fails nothing more happens.
			openDeepLink(request, request.clickUrl,false);
			break;	
		//打开浏览器
		case 3:
			// The click is reported before the browser opens.
			this.reportTracker(request,1);
			DeviceInfo.openBrowser(request.clickUrl);
			break;
		}
	}

	final void startDownload(final AdRequest request) {
		// In click-track mode 3 the click is reported when the download starts; in mode 4 the
		// click URLs go into the download item instead (see createDownloadTask).
		if (request.clickTrackMode == 3) {
			reportTracker(request,1);
		}
		if (request.useMacroSet) {
			//替换宏，
			request.replaceClickUrlMacros();
			// 解析得到最终的下载地址
			new DstLinkTask(request.clickUrl,new DownloadProgressListener() {
				@Override
				public void onLinkResolved(String url, String clickId) {
					request.clickId = clickId;
					DownloadTaskManager.getInstance(mContext).enqueue(createDownloadTask(request, url, null));
				}

				@Override
				public void onError(int code) {
					Logger.warn("Tencent downLoad url get errro :"+code);
				}
			}).start();
		} else {
			DownloadTaskManager.getInstance(mContext).enqueue(createDownloadTask(request, request.clickUrl, null));
		}
	}

	final DownloadItem createDownloadTask(final AdRequest request,String url,DownloadActionListener listener) {
		final DownloadItem item = new DownloadItem();
		// The item name is derived from the URL before it is trimmed, while the download uses the
		// trimmed URL.
		item.setName(CacheKeys.toKey(url));
		item.setDownLoadUrl(url.trim());
		final DownloadActionListener callback = listener;
		item.setDeepLinkPath(request.deepLink);
		// 下载完成监测
		item.setDownloadedTracker(Arrays.toString(request.getTrackingUrls(3).toArray()));
		// 已安装监测
		item.setInstalledTracker(Arrays.toString(request.getTrackingUrls(4).toArray()));
		// Tracking URLs are stored as Arrays.toString text, so two URLs u1 and u2 become "[u1,
		// u2]", and an empty list becomes "[]".
		item.setOpenTracker(Arrays.toString(request.getTrackingUrls(5).toArray()));
		// A deep-link tracker is attached only when the request has a deep link.
		if (!TextUtils.isEmpty(request.deepLink)) {
			item.setDeepLinkTracker(Arrays.toString(request.getTrackingUrls(6).toArray()));
		}
		if (request.clickTrackMode == 4) {
			item.setClickTracker(Arrays.toString(request.getTrackingUrls(1).toArray()));
		}
		//download
		item.setListener(new DownloadActionListener() {

			// Each event first reports its state code to clickListener and then forwards it to the
			// optional callback; onDownloadError and onOpened do not forward.
			@Override
			public void onDownloadStart(DownloadItem item) {
				if (clickListener != null)
					clickListener.onClickAdStateChang(16);
				if (callback != null) {
					callback.onDownloadStart(item);
				}
			}

			@Override
			public void onDownloaded(DownloadItem item) {
				if (clickListener != null)
					clickListener.onClickAdStateChang(17);
				if (callback != null) {
					callback.onDownloaded(item);
				}
			}

			@Override
			public void onInstalled(DownloadItem item) {
				if (clickListener != null)
					clickListener.onClickAdStateChang(19);
				if (callback != null) {
					callback.onInstalled(item);
				}
			}

			@Override
			public void onDownloadError(String errorMessage) {
				if (clickListener != null)
					clickListener.onClickAdStateChang(18);
                // Reports error code -8 against the ErrorInfo saved by the last requestAd.
                ErrorReporter.getInstance().reportError(mErrorInfo,-8,errorMessage);
			}

			@Override
			public void onOpened() {
				if (clickListener != null)
					clickListener.onClickAdStateChang(20);
			}

		});
		return item;
	}

	/**
	 * 上报监测，展示、点击、DeepLink打开各只上报一次
	 */
	@Override
	public synchronized void reportTracker(AdRequest request,int trackType) {
		// A null request sends nothing, and it does not mark anything as reported.
		if(request == null) return;
		switch (trackType) {
		case 0:
			if (request.impressionReported)
				return;
			request.impressionReported = true;
			Logger.info("广告展示:"+Logger.formatTime(System.currentTimeMillis()));
			break;
		case 1:
			if (request.clickReported)
				return;
			request.clickReported = true;
			Logger.info("广告点击:"+Logger.formatTime(System.currentTimeMillis()));
			break;
		case 6:
			if (request.deepLinkReported)
				return;
			request.deepLinkReported = true;
			Logger.info("广告DeepLink打开:"+Logger.formatTime(System.currentTimeMillis()));
			break;
		default:
			break;
		}
		// Types 0, 1 and 6 are sent at most once per request, guarded by the impressionReported, clickReported
		// and deepLinkReported flags. Any other type is sent on every call. The method is synchronized so
		// the flag check and set cannot interleave.
		TrackManager.sendTracksWithCallback(trackType, trackerListener,request.getTrackingUrls(trackType));
	}

	@Override
	public void loadImage(final View backTarget, final String imgUrl) {
		ImageLoader.display(backTarget, imgUrl);
	}

	@Override
	public AdViewRenderer createRenderer(Context ctx, int w, int h) {
		return new AdImageView(ctx, w, h);
	}

	/**
	 * Returns true only when the intent parses and resolves to an activity, and the activity is
	 * started. Adding CATEGORY_BROWSABLE and clearing the component and selector means only
	 * activities that resolve from the URL and accept the browsable category can match. A parse
	 * error, no match, or ActivityNotFoundException all return false.
	 */
	private boolean openDeepLink(AdRequest request,String url,boolean needContinue) {
		try {
			Intent it = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
			it.addCategory(Intent.CATEGORY_BROWSABLE);
			it.setComponent(null);
			it.setSelector(null);
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if(null != mContext.getPackageManager().resolveActivity(it, PackageManager.MATCH_DEFAULT_ONLY)){
				mContext.startActivity(it);
				Logger.debug("DeepLink 跳转成功   ：  " + url);
				// The click is always reported on success; the deep-link report (type 6) is sent
				// only when needContinue is true, which is the case for the first attempt in
				// clickAd.
				reportTracker(request,1);		
				if(needContinue)
					reportTracker(request,6);
				return true;
			}
			else{
				Logger.warn("DeepLink NotFound  :  "+url);
			}
		} catch (ActivityNotFoundException localActivityNotFoundException) {
			Logger.warn("DeepLink NotFound  :  "+url);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			Logger.warn("DeepLink NotFound  :  "+url);
		}
		return false;
	}
	

}

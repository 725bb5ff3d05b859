/*
 * Backs a native ad response with the ad's AdRequest and an AdOperator. Title, subtitle, source
 * and image URLs are copied into holders that also keep the view ids the app binds, either
 * directly with the binding methods or by handing views back through a proxy. recordImpression
 * then fills those views inside one root view, or only checks that proxy-bound views exist, and on
 * its first call asks the AdOperator to check the view. handleClick acts only after that first
 * impression and when the view is not mostly hidden.
 */
package com.zendalia.ssp.sdk.normal;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zendalia.ssp.base.SdkFlags;
import com.zendalia.ssp.base.core.request.json.AdRequest;
import com.zendalia.ssp.base.core.reward.AdOperator;
import com.zendalia.ssp.base.util.SdkUtil;
import com.zendalia.ssp.sdk.listener.NativeEventListener;

public class NativeResponseImpl implements NativeAd.NativeResponse {

    /**
     * Pairs one ad text with the id of the TextView that shows it; viewId stays 0 until bound.
     */
    final class TextHolder {
        TextHolder(String text) {
            this.text = text;
        }

        private String text;
        private int viewId;

        /**
         * When necessary is true, a missing view throws; otherwise the text is skipped.
         */
        final void setTextTo(View view, boolean necessary) {
            TextView textView = view.findViewById(viewId);
            if (textView != null) {
                textView.setText(text);
            } else {
                if (necessary)
                    throw new RuntimeException("数据和视图不匹配");
            }

        }
    }

    final class ImageHolder {
        ImageHolder(String[] imgs) {
            imageUrls = imgs;
        }

        /**
         * Loads URL i into the view with id i, so it needs at least as many ids as URLs: three
         * URLs bound to two ids fail with an index error on the third. A listed id that is missing
         * from the view throws.
         */
        public void loadImages(View view) {
            if (imageUrls != null && imageUrls.length > 0) {
                for (int i = 0; i < imageUrls.length; i++) {
                    View imgV = view.findViewById(imageViewIds[i]);
                    if (imgV != null) {
                        adOperator.loadImage(imgV, imageUrls[i]);
                    } else {
                        throw new RuntimeException("数据和视图不匹配");
                    }
                }
            }
        }

        /**
         * Empty by default; the constructor can still store null, which loadImages tolerates.
         */
        private String[] imageUrls = {};
        private int[] imageViewIds = {};
    }

    private TextHolder titleHolder;
    private TextHolder subTitleHolder;
    private ImageHolder imagesHolder;
    private TextHolder sourceHolder;
    private NativeEventListener mEventListener;
    private AdRequest adRequest;
    private AdOperator adOperator;
    private NativeAd.BindDataProxy<View[], String[]> imageBindProxy;
    private NativeAd.BindDataProxy<View, String> titleBindProxy;

    public NativeResponseImpl(AdRequest adRequest, AdOperator adOperator, NativeEventListener listener) {
        this.adRequest = adRequest;
        this.adOperator = adOperator;
        titleHolder = new TextHolder(adRequest.adInfo.title);
        subTitleHolder = new TextHolder(adRequest.adInfo.subTitle);
        imagesHolder = new ImageHolder(adRequest.adInfo.imageUrls);
        sourceHolder = new TextHolder(adRequest.adInfo.source);
        mEventListener = listener;
    }

    @Override
    public void bindingTitle(int viewId) {
        this.titleHolder.viewId = viewId;
    }

    @Override
    public void bindingSub_title(int viewId) {
        this.subTitleHolder.viewId = viewId;
    }

    @Override
    public void bindingSource(int viewId) {
        this.sourceHolder.viewId = viewId;
    }

    @Override
    public void bindingImgUrl(int... viewIds) {
        // Replaces any earlier ids, including ones set from an image proxy.
        this.imagesHolder.imageViewIds = viewIds;
    }

    @Override
    public String getTitle() {
        return titleHolder.text;
    }

    @Override
    public String getSubTitle() {
        return subTitleHolder.text;
    }

    @Override
    public String getSource() {
        return sourceHolder.text;
    }

    @Override
    public int getType() {
        return adRequest.adInfo.type;
    }

    @Override
    public int getW() {
        return adRequest.screenWidth;
    }

    @Override
    public int getH() {
        return adRequest.screenHeight;
    }

    @Override
    public void setImageBindDataProxy(NativeAd.BindDataProxy<View[], String[]> proxy) {
        // Calls the proxy at once with the image URLs and binds the ids of the views it returns;
        // getting no views throws. Keeping the proxy tells recordImpression to check those views
        // rather than load the images itself.
        this.imageBindProxy = proxy;
        View[] views = proxy.BindData(this.imagesHolder.imageUrls);
        if (views == null || views.length < 1) {
            throw new RuntimeException("绑定视图不存在");
        } else {
            int[] imgIds = new int[views.length];
            for (int i = 0; i < views.length; i++) {
                imgIds[i] = views[i].getId();
            }
            this.imagesHolder.imageViewIds = imgIds;
        }
    }

    @Override
    public void setTitleBindDataProxy(NativeAd.BindDataProxy<View, String> proxy) {
        this.titleBindProxy = proxy;
        // The same for the title: the returned view's id becomes the title binding.
        View titleView = proxy.BindData(titleHolder.text);
        titleHolder.viewId = titleView.getId();
    }

    @Override
    public void recordImpression(View view) {
        // Without a proxy the title is required and written here; with one, only its view's
        // presence is checked and the proxy is dropped, so a later impression writes the title
        // itself.
        if (this.titleBindProxy == null) {
            titleHolder.setTextTo(view, true);
        }else{
            checkViewExists(view,this.titleHolder.viewId);
            this.titleBindProxy = null;
        }
        if (this.imageBindProxy == null) {
            imagesHolder.loadImages(view);
        }else{
            for (int imageViewId : this.imagesHolder.imageViewIds) {
                checkViewExists(view, imageViewId);
            }
            this.imageBindProxy = null;
        }
        // Subtitle and source are optional: they are written only when they have text and a bound
        // id, and a missing view is skipped.
        if (!TextUtils.isEmpty(subTitleHolder.text)&&this.subTitleHolder.viewId != 0) {
            subTitleHolder.setTextTo(view, false);
        }
        if (!TextUtils.isEmpty(sourceHolder.text)&&this.sourceHolder.viewId != 0) {
            sourceHolder.setTextTo(view, false);
        }

        // isReady makes checkView run once per ad, and handleClick waits for it.
        if (!adRequest.isReady) {
            this.adRequest.isReady = true;
            adOperator.checkView(view, adRequest);
        }

    }

    void checkViewExists(View view,int id){
        if (view.findViewById(id) == null) {
            throw new RuntimeException("view == null");
        }
    }

    @Override
    public void handleClick(View view) {
        // A click counts only after an impression and when the view is not mostly hidden; it then
        // clicks through the operator, tells the listener and reports tracker 0.
        if (adRequest.isReady) {
            if (!SdkUtil.isMostlyHidden(view)) {
                adOperator.clickAd(adRequest);
                if (mEventListener != null) {
                    mEventListener.onAdClick();
                }
                adOperator.reportTracker(adRequest, 0);
                if (SdkFlags.initialized) {
                }
            }
        }
    }

    @Override
    public boolean isDownloadApp() {
        // interactionType 2 marks a download ad. HjCustomView uses the same value to label its button.
        return adRequest.interactionType == 2;
    }

    @Override
    public void loadImage(View view, String url) {
        if (view != null && !TextUtils.isEmpty(url)) {
            // Only http and https URLs are loaded; null, empty or other URLs are ignored.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                adOperator.loadImage(view, url);
            }
        }
    }

    @Override
    public void handleClose() {
        // Closing only notifies the listener.
        if (mEventListener != null) {
            mEventListener.onAdClose();
        }
    }
}

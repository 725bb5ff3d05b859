/*
 * Adapts one SSP native response to the fusion layer's native-ad interface by forwarding each call
 * to nativeResponse. nativeResponse must be set before any method is called.
 */
package lib.ads.core.sdk;

import android.view.View;

import com.zendalia.fs.sdk.HjNaviteType;
import com.zendalia.fs.sdk.listener.HjNativeAdDataRef;
import com.zendalia.ssp.sdk.normal.NativeAd;

/**
 * A native ad of the fusion layer over the SSP SDK's response.
 */
public class NativeAdItem implements HjNativeAdDataRef {
    public NativeAd.NativeResponse nativeResponse;

    @Override
    public int getType() {
        // SMALL_IMAGE maps to one small image and BIG_IMAGE to one big image; any other type maps
        // to three images.
        switch (nativeResponse.getType()) {
            case NativeAd.NativeResponse.SMALL_IMAGE:
                return HjNaviteType.NATIVE_1IMAGE_SMALL;
            case NativeAd.NativeResponse.BIG_IMAGE:
                return HjNaviteType.NATIVE_1IMAGE_BIG;
            default:
                return HjNaviteType.NATIVE_3IMAGE;
        }
    }

    @Override
    public void bindingTitle(int viewId) {
        nativeResponse.bindingTitle(viewId);
    }

    @Override
    public void bindingDesc(int viewId) {
        // The description is bound from the response's subtitle.
        nativeResponse.bindingSub_title(viewId);
    }

    @Override
    public void bindingImg3(int[] viewIds) {
        nativeResponse.bindingImgUrl(viewIds);
    }

    @Override
    public void bindingImgBig(int viewId) {
        // The big and small image bindings make the same single-view call; only getType tells them
        // apart.
        nativeResponse.bindingImgUrl(viewId);
    }

    @Override
    public void bindingImgSmall(int viewId) {
        nativeResponse.bindingImgUrl(viewId);
    }

    @Override
    public void recordImpression(View v) {
        nativeResponse.recordImpression(v);
    }

    @Override
    public void handlerClick(View v) {
        nativeResponse.handleClick(v);
    }

    @Override
    public boolean isApp() {
        // True when the ad downloads an app.
        return nativeResponse.isDownloadApp();
    }

    @Override
    public void handleClose() {
        nativeResponse.handleClose();
    }
}

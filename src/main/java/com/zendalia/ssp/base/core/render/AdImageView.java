/*
 * Renders an ad creative into a FrameLayout. renderAdView fetches the image bytes (creative type
 * 2) or the title-ad material (type 3), plus an optional remote logo. isReady then builds the
 * matching child view, inserts it at index 0 of this view's parent, and shows only that child.
 * drawFrame and drawTextRect paint the corner logo and text labels with one shared Paint, while
 * onDraw hands the canvas to an optional CanvasPainter. Calls must run renderAdView first, then
 * isReady once the view has a ViewGroup parent.
 */
package com.zendalia.ssp.base.core.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendalia.ssp.base.core.common.ConstantPool;
import com.zendalia.ssp.base.core.ad.listener.CanvasPainter;
import com.zendalia.ssp.base.core.ad.request.AdViewRenderer;
import com.zendalia.ssp.base.core.common.DeviceInfo;
import com.zendalia.ssp.base.core.image.ImageLoader;
import com.zendalia.ssp.base.core.render.widget.GifImageView;
import com.zendalia.ssp.base.core.request.json.AdRequest;
import com.zendalia.ssp.base.util.BitmapUtil;
import com.zendalia.ssp.base.util.FileUtils;
import com.zendalia.ssp.base.util.Logger;
import com.zendalia.ssp.base.util.SdkUtil;

import java.io.IOException;
import java.io.InputStream;

public final class AdImageView extends FrameLayout implements AdViewRenderer {

	/**
	 * Read once when the class loads; drawFrame compares it as a string to choose how the logo is
	 * scaled.
	 */
	private static String sdkVersion = SdkUtil.getSdkVersion();
    /**
     * Shared by every drawTextRect call, so the color, style, stroke width and shadow layer set by
     * one call stay in effect for the next until overwritten.
     */
    private Paint paint;
    private GifImageView imageView;
	private AdTitleLayout titleLayout;
    private Bitmap logoBitmap;
	/**
	 * Width and height passed to the constructor size the GIF view, the title layout and the touch
	 * margins instead of the measured size; title-layout sizes are fractions of width * 0.14.
	 */
	private int width;
	private int height;
	/**
	 * Set by renderAdView; isReady reads it without a null check, so renderAdView must run first.
	 */
	private AdRequest adData;
	private CanvasPainter overlay;

	public AdImageView(Context context, int width, int height) {
		super(context);
		this.width = width;
		this.height = height;
        paint = new Paint();
        paint.setAntiAlias(true);
        setBackgroundColor(Color.parseColor("#00ff0000"));
    }
	
	@Override
	public final void setDrawListener(CanvasPainter d) {
		overlay = d;
	}

	/**
	 * Loads everything the creative needs before any view is built: on success the bytes sit in
	 * ad.rawData or ad.material for isReady to use. adData is kept even when false is returned.
	 */
	@Override
	public final boolean renderAdView(AdRequest ad) {
		if (ad == null) {
			return false;
		}
		adData = ad;
		// The "lg_swh" switch defaults to on. With logoFlag 1 and a non-empty logoUrl,
		// the remote logo is shown.
		if (SdkUtil.getAdInfoPrefs().getBoolean(ConstantPool.LOGO_SWITCH, true)) {
			if (ad.logoFlag == 1 && !TextUtils.isEmpty(ad.logoUrl)) {
				logoBitmap = ImageLoader.getBitmap(ad.logoUrl);
			}
		}
		// Case 2 fetches one image from imageUrl. Case 3 fetches material for the title layout.
		// Any other value, or a failed fetch, returns false.
		switch (ad.creativeType) {
		case 2: {
			String url = ad.imageUrl;
			long time = System.currentTimeMillis();
			Logger.info("start call ImageLoader.getByteArray() ");
			byte[] byteArray = ImageLoader.getByteArray(url);
			Logger.info("end call ImageLoader.getByteArray() cast " + (System.currentTimeMillis() - time));
			// Stored even when null, so isReady sees the result of this fetch.
			ad.rawData = byteArray;
			if (byteArray != null && byteArray.length > 0) {
				return true;
			}
		}
			break;
		case 3: {
			AdRequest.AdMaterial material = ad.material;
			InputStream in = null;
			try {
				material.imageData = ImageLoader.getByteArray(material.imageUrl);
				// Without an action image URL, a bundled icon is chosen by interactionType: a
				// value of 2 gives ac_2.png, while 3 or more falls back to ac_1.png.
				if (!TextUtils.isEmpty(material.actionImageUrl)) {
					material.actionImageData = ImageLoader.getByteArray(material.actionImageUrl);
				} else {
					// 没有第二张图时使用内置的图标
					in = getContext().getAssets().open(
							String.format("zendalia_ad/ac_%s.png", ad.interactionType < 3 ? ad.interactionType : 1));
					if (in != null) {
						material.actionImageData = FileUtils.readAllBytes(in);
					}
				}
			} catch (IOException e) {
				// An I/O failure is only logged; any image bytes fetched before it stay set, and
				// the check below still decides the result.
				e.printStackTrace();
			} finally {
				FileUtils.closeQuietly(in);
			}
			// A usable title ad needs both a left image and a non-empty title, which becomes the
			// title text.
			if (material.imageData != null && material.imageData.length > 0 && !TextUtils.isEmpty(material.title)) {
				return true;
			}
		}
			break;
		default:
			break;
		}

		return false;
	}

	/**
	 * Builds the view for adData.creativeType inside this view's parent, so the view must already
	 * be attached to a ViewGroup. The child goes in at index 0, so it is drawn beneath this view,
	 * which paints the logo and labels above it. Repeated calls reuse the child created the first
	 * time.
	 */
	@Override
	public final boolean isReady() {
		boolean ready = false;
		ViewGroup parent = (ViewGroup) getParent();
		int type = adData.creativeType;
		switch (type) {
		case 2: {
			if (imageView == null) {
				imageView = new GifImageView(getContext());
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				parent.addView(imageView, 0, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			}
			byte[] data = adData.rawData;
			// A null bitmap means the bytes did not decode as a plain bitmap, so they go to
			// GifImageView as raw bytes, scaled to cover the constructor size.
			Bitmap bm = ImageLoader.decodeBitmap(imageView, data);
			if (bm == null) {
				imageView.setScaleMode(GifImageView.ScaleMode.COVER);
				imageView.setSize(width, height);
				imageView.setImageBytes(data);
				Logger.info("Gif图片");
			} else {
				Logger.info("常规图片");
				imageView.setImageBitmap(bm);
			}
			// Drops the reference once the view holds the data; ready reflects only whether bytes
			// were present on this call.
			adData.rawData = null;
			ready = (data != null);
		}
			break;
		case 3: {
			if (titleLayout == null) {
				titleLayout = new AdTitleLayout(getContext());
				parent.addView(titleLayout, 0, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			}
			ready = titleLayout.bindData(adData.material);
		}
			break;
		default:
			return false;
		}
		// Only the child matching the current type stays visible, so switching from type 2 to type
		// 3 hides the earlier image view rather than removing it.
		if (imageView != null) {
			imageView.setVisibility(type == 2 ? View.VISIBLE : View.INVISIBLE);
		}
		if (titleLayout != null) {
			titleLayout.setVisibility(type == 3 ? View.VISIBLE : View.INVISIBLE);
		}
		// The parent is made visible on every type 2 or 3 call, including when ready is false.
		parent.setVisibility(View.VISIBLE);
		return ready;
	}

	/**
	 * Releases the logo bitmap, so a later drawFrame has to load it again, and lets the GIF view
	 * free its data; the title layout is left as it is.
	 */
	@Override
	protected final void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (logoBitmap != null && !logoBitmap.isRecycled()) {
			logoBitmap.recycle();
			logoBitmap = null;
		}
		if (imageView != null) {
			imageView.free();
		}
	}

	/**
	 * Lays out a label box from the text bounds plus paddingAll on each side, placed marginAll in
	 * from the edges named by gravity, paints it, and returns the box grown by a touch margin.
	 * Example: bounds 40x20, padding 5, margin 10, Gravity.RIGHT|Gravity.TOP and measured width
	 * 300 give left 240, right 290, top 10 and bottom 40, with the text baseline at (245, 33).
	 */
	@Override
	public final RectF drawTextRect(Canvas canvas, String text, int textSize, int marginAll,
		int paddingAll, int gravity, boolean fillStyle) {
		RectF rectf = new RectF();
		Rect rect = new Rect();
		paint.setTextSize(textSize);
		paint.getTextBounds(text, 0, text.length(), rect);
		// Horizontal gravities other than LEFT and RIGHT leave left and right at 0, and vertical
		// ones other than TOP and BOTTOM leave top and bottom at 0.
		int horizontalGravity = gravity & 0x0f;
		switch (horizontalGravity) {
		case Gravity.LEFT:
			rectf.left = marginAll;
			rectf.right = rectf.left + rect.width() + paddingAll * 2;
			break;
		case Gravity.RIGHT:
			rectf.right = getMeasuredWidth() - marginAll;
			rectf.left = rectf.right - rect.width() - paddingAll * 2;
			break;
		default:
			break;
		}
		int verticalGravity = gravity & 0xf0;
		switch (verticalGravity) {
		case Gravity.TOP:
			rectf.top = marginAll;
			rectf.bottom = rectf.top + rect.height() + paddingAll * 2;
			break;
		case Gravity.BOTTOM:
			rectf.bottom = getHeight() - marginAll;
			rectf.top = rectf.bottom - rect.height() - paddingAll * 2;
			break;
		default:
			break;
		}
		// Three styles: a filled rounded box with a corner radius of half the text size; for the
		// "×" glyph, a grey-shadowed outline stroke of the glyph itself; otherwise a plain
		// rectangle inset by half the padding plus one pixel.
		if (fillStyle && !"×".equals(text)) {
			paint.setColor(Color.parseColor("#66000000"));
			canvas.drawRoundRect(rectf, 0.5f * textSize, 0.5f * textSize, paint);
		} else if ("×".equals(text)) {
            paint.setShadowLayer(25f, 0.0f, 0.0f, Color.GRAY);
			paint.setColor(Color.parseColor("#66000000"));
			paint.setStrokeWidth(4);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawText(text, rectf.left + paddingAll, rectf.bottom - paddingAll - 2, paint);
		} else {
			paint.setColor(Color.parseColor("#66000000"));
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(rectf.left + paddingAll / 2 + 1, rectf.top + paddingAll / 2 + 1,
					rectf.right - paddingAll / 2 - 1, rectf.bottom - paddingAll / 2 - 1, paint);
		}
		// The text itself is drawn last, in a translucent white fill, over whichever background
		// was chosen.
		paint.setColor(Color.parseColor("#aaffffff"));
		paint.setStrokeWidth(3);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawText(text, rectf.left + paddingAll, rectf.bottom - paddingAll - 2, paint);
		// 扩大可点击区域，并限制在视图范围内
		int touchMargin = (int) (width * 0.14 * 0.35);
		// Example: width 1000 gives a touch margin of 49 (1000 * 0.14 * 0.35, truncated), so a box
		// whose left edge is at 240 is hit-tested from 191.
		float left = Math.max(0, rectf.left - touchMargin);
		float top = Math.max(0, rectf.top - touchMargin);
		float right = Math.min(getWidth(), rectf.right + touchMargin);
		float bottom = Math.min(getHeight(), rectf.bottom + touchMargin);
		return new RectF(left, top, right, bottom);
	}

	/**
	 * Draws the logo at the bottom-right corner, scaled by proportion. If no remote logo was
	 * flagged and the logo switch is on, the bundled trade_logo.png is decoded once and cached in
	 * logoBitmap. If a remote logo was flagged but its fetch left logoBitmap null, no fallback is
	 * loaded and nothing is drawn.
	 */
	@Override
	public final void drawFrame(Canvas canvas, float proportion) {
        if (logoBitmap == null) {
			if (adData == null) {
				Logger.warn("ad == null");
				return;
			}
			if (!SdkUtil.getAdInfoPrefs().getBoolean(ConstantPool.LOGO_SWITCH, true)) {
				Logger.warn("logo switch  ==  false");
				return;
			}
			if (!(adData.logoFlag == 1 && !TextUtils.isEmpty(adData.logoUrl))) {
				Logger.info("显示本地logo");
				InputStream in = null;
				try {
					in = getContext().getAssets().open("zendalia_ad/trade_logo.png");
					logoBitmap = BitmapFactory.decodeStream(in);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					FileUtils.closeQuietly(in);
				}
			}
		}
		Bitmap sign;
		if (logoBitmap != null) {
			Matrix matrix = new Matrix();
			// Versions are compared lexicographically as strings. Above "1.3.3" the scale also
			// folds in screen density: density 3 with proportion 1 gives 3 / 1.5 = 2, doubling the
			// logo. Otherwise proportion alone is used.
			if (sdkVersion.compareTo("1.3.3") > 0) {
				matrix.postScale(DeviceInfo.getDensity() * proportion / 1.5f,
						DeviceInfo.getDensity() * proportion / 1.5f);
			} else {
				matrix.postScale(proportion, proportion);
			}
			// A scaled copy is made on every frame; any exception while creating or drawing it is
			// caught and logged, so the rest of the drawing continues.
			try {
				sign = Bitmap.createBitmap(logoBitmap, 0, 0, logoBitmap.getWidth(),
						logoBitmap.getHeight(), matrix, true);
				canvas.drawBitmap(sign, getWidth() - sign.getWidth(), getHeight() - sign.getHeight(),
						null);
			} catch (Exception e) {
				e.printStackTrace();
				Logger.warn("展示Logo失败");
			}
		}
	}

	/**
	 * The CanvasPainter set through setDrawListener paints after the FrameLayout's own drawing;
	 * with none set, only the background is drawn.
	 */
	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (overlay != null) {
			overlay.draw(canvas);
		}
	}

	@Override
	public final View getView() {
		return this;
	}
	
	/**
	 * Title-ad layout: a rounded left image, a title line and up to two subtitle lines beside it,
	 * and an action image on the right. Every size is a fraction of u = outer width * 0.14. For
	 * width 1080, u is 151.2, which gives a 111 px square left image, an 81x66 right image and 36
	 * px title text.
	 */
	public final class AdTitleLayout extends RelativeLayout {

		private GifImageView leftImage;
		private GifImageView rightImage;
		private TextView titleText;
		private TextView subtitleText;
		
		public AdTitleLayout(Context context) {
			super(context);
			this.setBackgroundColor(Color.parseColor("#333333"));
			
			leftImage = new GifImageView(getContext());
			// hashCode values serve as view ids so the RelativeLayout rules below can refer to
			// sibling views.
			leftImage.setId(leftImage.hashCode());
			leftImage.setScaleType(ImageView.ScaleType.FIT_XY);
			LayoutParams leftLayoutParams = new LayoutParams(
					(int) (width * 0.14 * 0.74),
					(int) (width * 0.14 * 0.74));
			leftLayoutParams.leftMargin = (int) (width * 0.14 * 0.2);
			leftLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			leftImage.setLayoutParams(leftLayoutParams);
			addView(leftImage, leftLayoutParams);
			
			rightImage = new GifImageView(getContext());
			rightImage.setId(rightImage.hashCode());
			rightImage.setScaleType(ImageView.ScaleType.FIT_XY);
			LayoutParams rightLayoutParams = new RelativeLayout.LayoutParams(
					(int) (width * 0.14 * 0.54),
					(int) (width * 0.14 * 0.44));
			rightLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rightLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			rightLayoutParams.rightMargin = (int) (width * 0.14 * 0.54);
			rightImage.setLayoutParams(rightLayoutParams);
			addView(rightImage, rightLayoutParams);

			titleText = new TextView(getContext());
			titleText.setId(titleText.hashCode());
			titleText.setIncludeFontPadding(false);
			titleText.setSingleLine();
			titleText.setTextColor(Color.parseColor("#ffffff"));
			titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(int) (width * 0.14 * 0.24));
			LayoutParams titleLayoutParams = new LayoutParams(
					LayoutParams.WRAP_CONTENT, (int) (width * 0.14 * 0.28));
			// The title sits right of the left image, top-aligned with it, and stops before the
			// right image; the subtitle below uses the same left and right anchors.
			titleLayoutParams.addRule(RelativeLayout.RIGHT_OF, leftImage.getId());
			titleLayoutParams.addRule(RelativeLayout.ALIGN_TOP, leftImage.getId());
			titleLayoutParams.addRule(RelativeLayout.LEFT_OF, rightImage.getId());
			titleLayoutParams.leftMargin = (int) (width * 0.14 * 0.18);
			titleLayoutParams.rightMargin = (int) (width * 0.14 * 0.4);
			titleText.setLayoutParams(titleLayoutParams);
			addView(titleText, titleLayoutParams);
			
			subtitleText = new TextView(getContext());
			subtitleText.setId(subtitleText.hashCode());
			subtitleText.setIncludeFontPadding(false);
			subtitleText.setGravity(Gravity.CENTER_VERTICAL);
			subtitleText.setMaxLines(2);
			// Placeholder only; bindData replaces it with subTitle.
			subtitleText.setText("副标题");
			subtitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(int) (width * 0.14 * 0.16));
			subtitleText.setTextColor(Color.parseColor("#80FFFFFF"));
			subtitleText.setTextColor(Color.WHITE);
			LayoutParams subtitleLayoutParams = new LayoutParams(
					LayoutParams.WRAP_CONTENT, (int) (width * 0.14 * 0.4));
			subtitleLayoutParams.addRule(RelativeLayout.RIGHT_OF, leftImage.getId());
			subtitleLayoutParams.addRule(RelativeLayout.LEFT_OF, rightImage.getId());
			subtitleLayoutParams.addRule(RelativeLayout.BELOW, titleText.getId());
			subtitleLayoutParams.topMargin = (int) (width * 0.14 * 0.1);
			subtitleLayoutParams.leftMargin = (int) (width * 0.14 * 0.18);
			subtitleLayoutParams.rightMargin = (int) (width * 0.14 * 0.4);
			subtitleText.setLayoutParams(subtitleLayoutParams);
			addView(subtitleText, subtitleLayoutParams);
		}
		
		/**
		 * Returns false if setting either text throws; color parse errors are only logged. Each
		 * image is decoded as a plain bitmap with rounded corners where possible, or else handed
		 * to GifImageView as raw bytes at its fixed slot size. Each byte array is set to null once
		 * bound, so a second call with the same material skips the images.
		 */
		public final boolean bindData(AdRequest.AdMaterial material) {
			try {
				titleText.setText(material.title);
				subtitleText.setText(material.subTitle);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			try {
				// textColor and bgColor are hex without "#".
				// The "#80" prefix makes the subtitle about 50% opaque (0x80 = 128 of 255). If
				// parsing fails, the colors set before the failure stay applied and binding
				// continues.
				titleText.setTextColor(Color.parseColor("#" + material.textColor));
				subtitleText.setTextColor(Color.parseColor("#80" + material.textColor));
				this.setBackgroundColor(Color.parseColor("#" + material.bgColor));
			} catch (Exception e1) {
				try {
					Logger.warn("服务器给的图文中，颜色字段格式不对");
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}
			try {
				if (material.imageData != null && material.imageData.length != 0) {
					Bitmap bitmap = ImageLoader.decodeBitmap(leftImage, material.imageData);
					if (bitmap != null) {
						// The corner radius is u * 0.08, for example 12 px at width 1080; the
						// action image below uses half of that.
						bitmap = BitmapUtil.toRoundedBitmap(bitmap,
								(int) (width * 0.14 * 0.08));
						leftImage.setImageBitmap(bitmap);
					} else {
						leftImage.setScaleMode(GifImageView.ScaleMode.COVER);
						leftImage.setSize(
								(int) (width * 0.14 * 0.74),
								(int) (width * 0.14 * 0.74));
						// The left GIF is stopped, given its new bytes and restarted, while the
						// right GIF path below only sets its bytes.
						leftImage.stopAnimation();
						leftImage.setImageBytes(material.imageData);
						leftImage.startAnimation();
					}
					material.imageData = null;
				}
				if (material.actionImageData != null && material.actionImageData.length != 0) {
					Bitmap bitmap = ImageLoader.decodeBitmap(rightImage, material.actionImageData);
					if (bitmap != null) {
						bitmap = BitmapUtil.toRoundedBitmap(bitmap,
								(int) (width * 0.14 * 0.04));
						rightImage.setImageBitmap(bitmap);
					} else {
						rightImage.setScaleMode(GifImageView.ScaleMode.COVER);
						rightImage.setSize((int) (width * 0.14 * 0.54),
								(int) (width * 0.14 * 0.44));
						rightImage.setImageBytes(material.actionImageData);
					}
					material.actionImageData = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		/**
		 * Each draw of this layout also requests a redraw of both text views.
		 */
		@Override
		protected final void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			titleText.invalidate();
			subtitleText.invalidate();
		}
	}
	
}

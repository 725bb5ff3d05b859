package com.zendalia.ssp.base.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;

import java.util.ArrayList;

/**
 * Builds a flat bordered rectangle drawable and makes rounded-corner copies of bitmaps; neither
 * helper reads or writes any state.
 */
public final class BitmapUtil {

    /**
     * Returns a new drawable on each call, with a solid fillColor, a 1 px strokeColor outline and
     * square corners.
     */
    public static GradientDrawable createStrokedDrawable(int fillColor, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        drawable.setColor(fillColor);
        drawable.setStroke(1, strokeColor);
        drawable.setCornerRadius(0.0f);
        return drawable;
    }
    
    /** 
     * 获取圆角矩形图片方法 
     * @param roundPx 值越大圆角越大 
     */  
    public static Bitmap toRoundedBitmap(Bitmap bitmap, float roundPx) {
        // Any exception, including one from a null bitmap, returns the input unchanged instead of
        // a rounded copy.
        try {
            // ARGB_8888 keeps an alpha channel, so the area outside the rounded corners can stay
            // transparent.
            Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);   
            final int color = 0xff000000;  
            final Paint paint = new Paint();  
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());  
            final RectF rectF = new RectF(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));  
            paint.setAntiAlias(true);
            // Clears the new bitmap to fully transparent before the mask is drawn.
            canvas.drawARGB(0, 0, 0, 0);  
            paint.setColor(color);  
            // roundPx serves as both the x and the y corner radius of the opaque mask.
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);  
            // SRC_IN keeps source pixels only where the mask was drawn, so the corners stay
            // transparent; drawing the bitmap before the mask would lose the clipping.
            paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));  
            Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());  
            canvas.drawBitmap(bitmap, src, rect, paint);  
            return output;
        } catch (Exception e) {
            return bitmap;
        }
    }  
    
    public String url = "";
    public String desc = "";
    public int position = 0;
    public ArrayList<String> images;
}

/*
 * Draws one line of bold, anti-aliased, shadowed text as a Drawable and turns it into a Google
 * Maps marker icon. getMarkerIcon() sizes an ARGB bitmap from the intrinsic width and height, sets
 * bounds to match, then draws the text into it.
 */
package com.norlabex.sgsweather;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

public class TextDrawable extends Drawable {

    private final String text;
    private final Paint paint;

    public TextDrawable(String text, int color, int shadowColor, float textSize) {
        this.text = text;
        paint = new Paint();
        paint.setColor(color);
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        paint.setFakeBoldText(true);
        // Zero offsets with radius 2 give a halo around the glyphs rather than an offset shadow.
        paint.setShadowLayer(2.0f, 0f, 0f, shadowColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.LEFT);
    }

    @Override
    public void draw(Canvas canvas) {
        // The baseline sits one ascent below the top, so the glyphs fall inside the bitmap.
        canvas.drawText(text, 0, -paint.ascent(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Translucent because only glyph pixels are painted and the rest of the bitmap stays
        // transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        // Measured text width rounded to the nearest pixel, e.g. 41.6 gives 42; empty text gives
        // 0, which Bitmap.createBitmap rejects, so marker text must be non-empty.
        return (int)(paint.measureText(text, 0, text.length()) + 0.5);
    }

    @Override
    public int getIntrinsicHeight() {
        // The font's recommended line spacing, which covers the ascent offset used in draw() plus
        // the descent.
        return (paint.getFontMetricsInt(null));
    }

    public BitmapDescriptor getMarkerIcon() {
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(getIntrinsicWidth(), getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        setBounds(0, 0, getIntrinsicWidth(), getIntrinsicHeight());
        draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }
}

/*
 * A Drawable that paints its bitmap through a shader onto an oval, scaling the bitmap's own size
 * to the bounds at draw time.
 */
package com.belviria.chat.Calling.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a Bitmap as a circle filling the drawable's bounds.
 */
public class RoundImage extends Drawable {
    private final Bitmap mBitmap;
    private final Paint mPaint;

    public RoundImage(Bitmap bitmap) {
        mBitmap = bitmap;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // CLAMP only matters outside the bitmap, which the oval never reaches because it is drawn
        // in bitmap coordinates.
        mPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.save();
        canvas.translate(bounds.left, bounds.top);
        // Scales each axis separately: a 100×50 bitmap in 200×200 bounds gets factors 2 and 4, so
        // the picture stretches to a circle rather than being cropped.
        canvas.scale(bounds.width() / (float) mBitmap.getWidth(), bounds.height() / (float) mBitmap.getHeight());
        canvas.drawOval(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), mPaint);
        canvas.restore();
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because the corners outside the oval stay transparent.
        return PixelFormat.TRANSLUCENT;
    }
}

// Stands in for the outside class of this name, which no registry serves: a small working
// replacement written from the providers' calls. It draws the mask, then the picture with
// PorterDuff SRC_IN, so the picture shows only where the mask is opaque.
package com.arkadygamza.maskingbitmaps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;

public class MaskedDrawablePorterDuffSrcIn extends Drawable {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private Bitmap pictureBitmap;
	private Bitmap maskBitmap;

	public void setPictureBitmap(Bitmap pictureBitmap) {
		this.pictureBitmap = pictureBitmap;
		invalidateSelf();
	}

	public void setMaskBitmap(Bitmap maskBitmap) {
		this.maskBitmap = maskBitmap;
		invalidateSelf();
	}

	@Override
	public int getIntrinsicWidth() {
		return maskBitmap == null ? -1 : maskBitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return maskBitmap == null ? -1 : maskBitmap.getHeight();
	}

	@Override
	public void draw(Canvas canvas) {
		if (pictureBitmap == null || maskBitmap == null) {
			return;
		}
		int layer = canvas.saveLayer(null, null);
		paint.setXfermode(null);
		canvas.drawBitmap(maskBitmap, null, getBounds(), paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(pictureBitmap, null, getBounds(), paint);
		canvas.restoreToCount(layer);
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}

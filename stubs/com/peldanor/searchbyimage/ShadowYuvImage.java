/*
 * Decodes the frame as NV21 with rows the image width apart, then encodes through Bitmap.compress.
 * YuvImage itself also takes YUY2 and honours its row strides.
 */
package com.peldanor.searchbyimage;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * Stand-in for the device's native JPEG encoder behind android.graphics.YuvImage, which
 * Robolectric lacks: a shadow that converts the NV21 frame to RGB over the given Rect and writes
 * it as a JPEG at the given quality through Bitmap.compress.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
	@RealObject
	private YuvImage real;

	@Implementation
	protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
		byte[] data = real.getYuvData();
		int width = real.getWidth();
		int frame = width * real.getHeight();
		int[] pixels = new int[rect.width() * rect.height()];
		for (int y = rect.top; y < rect.bottom; y++) {
			for (int x = rect.left; x < rect.right; x++) {
				int luma = Math.max((data[y * width + x] & 0xff) - 16, 0);
				int chroma = frame + (y / 2) * width + (x & ~1);
				int v = (data[chroma] & 0xff) - 128;
				int u = (data[chroma + 1] & 0xff) - 128;
				float l = 1.164f * luma;
				pixels[(y - rect.top) * rect.width() + x - rect.left] = 0xff000000
						| clamp(l + 1.596f * v) << 16
						| clamp(l - 0.813f * v - 0.391f * u) << 8
						| clamp(l + 2.018f * u);
			}
		}
		Bitmap bmp = Bitmap.createBitmap(pixels, rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
		return bmp.compress(Bitmap.CompressFormat.JPEG, quality, stream);
	}

	private static int clamp(float value) {
		return Math.min(255, Math.max(0, Math.round(value)));
	}
}

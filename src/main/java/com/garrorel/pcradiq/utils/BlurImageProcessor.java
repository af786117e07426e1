/*
 * Bitmap helper whose only method scales an image, with filtering, to a given size; the context
 * argument is not used.
 */
package com.garrorel.pcradiq.utils;

import android.content.Context;
import android.graphics.Bitmap;

public final class BlurImageProcessor {

	/**
	 * The image scaled to the notification's large icon size.
	 */
	public static Bitmap prepareLargeIcon(Context context, Bitmap image, int height, int width) {
		// createScaledBitmap takes width before height, the reverse of this method's parameter
		// order.
		return Bitmap.createScaledBitmap(image, width, height, true);
	}
}

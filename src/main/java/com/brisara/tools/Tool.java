/*
 * Turns packed RGB bytes into an opaque Android bitmap.
 */
package com.brisara.tools;

import android.graphics.Bitmap;

public class Tool {
	
	/**
	 * 由r,g,b三字节一像素、自上而下逐行的数据生成ARGB_8888位图
	 */
	public static Bitmap createRgbBitmap(byte[] rgb, int width, int height) {
		int[] colors = new int[width * height];
		for (int i = 0; i < colors.length; i++) {
			// Alpha is always FF. The rgb array needs at least width*height*3 bytes, and bytes 05
			// 05 05 give 0xFF050505.
			colors[i] = 0xFF000000 | ((rgb[i * 3] & 0xff) << 16) | ((rgb[i * 3 + 1] & 0xff) << 8) | (rgb[i * 3 + 2] & 0xff);
		}
		return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
	}
}

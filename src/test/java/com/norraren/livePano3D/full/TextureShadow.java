package com.norraren.livePano3D.full;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Test shadow of GLUtils: records the size and the colour of the last texture uploaded. */
@Implements(GLUtils.class)
public class TextureShadow {
	static int width, height, color;

	@Implementation
	protected static synchronized void texImage2D(int target, int level, Bitmap bitmap, int border) {
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		color = bitmap.getPixel(width / 2, height / 2);
	}

	static synchronized void reset() {
		width = height = color = 0;
	}
}

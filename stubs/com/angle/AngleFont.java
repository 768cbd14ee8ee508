// Stand-in for the Angle engine's AngleFont: a font of one size whose letters are all as wide as
// an average letter; its texture holds no glyphs.
package com.angle;

import android.graphics.Typeface;

public class AngleFont {
	public AngleTexture mTexture = new AngleTexture(0, 0, 0);
	public final float mSize;
	public final Typeface mTypeface;

	public AngleFont(float size, Typeface typeface) {
		mSize = size;
		mTypeface = typeface;
	}

	public float charWidth() {
		return mSize * 0.55f;
	}

	public float lineHeight() {
		return mSize * 1.2f;
	}
}

// Stand-in for the Angle engine's AngleFont: a font of one size whose letters are all as wide as
// an average letter; its texture holds no glyphs.
package com.angle;

public class AngleFont {
	public AngleTexture mTexture = new AngleTexture(0);
	public final float mSize;

	public AngleFont(float size) {
		mSize = size;
	}

	public float charWidth() {
		return mSize * 0.55f;
	}

	public float lineHeight() {
		return mSize * 1.2f;
	}
}

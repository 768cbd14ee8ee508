// Stand-in for the Angle engine's AngleString: a text with its font, position, alignment, colour
// and scale, measured from the text; drawing binds the font texture and draws nothing.
package com.angle;

import javax.microedition.khronos.opengles.GL10;

public class AngleString {
	public AngleFont mFont;
	public String mString;
	public AngleVector mPosition;
	/** 0 left, 1 centre, 2 right of mPosition. */
	public int mAlignment;
	public float mRed = 1, mGreen = 1, mBlue = 1, mAlpha = 1;
	private float mScale = 1;

	public AngleString(AngleFont font, String text, int x, int y, int alignment) {
		mFont = font;
		mString = text;
		mPosition = new AngleVector(x, y);
		mAlignment = alignment;
	}

	public void set(String text) {
		mString = text;
	}

	public void color(float r, float g, float b, float a) {
		mRed = r;
		mGreen = g;
		mBlue = b;
		mAlpha = a;
	}

	public void setScale(float scale) {
		mScale = scale;
	}

	public float getWidth() {
		float width = 0;
		for (String line : mString.split("\n"))
			width = Math.max(width, line.length() * mFont.charWidth());
		return width * mScale;
	}

	public float getHeight() {
		return mString.split("\n").length * mFont.lineHeight() * mScale;
	}

	public void draw(GL10 gl) {
		if (mString == null || mString.length() == 0)
			return;
		gl.glColor4f(mRed, mGreen, mBlue, mAlpha);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mFont.mTexture.mHWTextureID);
	}
}

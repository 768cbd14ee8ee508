// Stand-in for the Angle engine's AngleTexture: an image's width and its GL texture name.
package com.angle;

import javax.microedition.khronos.opengles.GL10;

public class AngleTexture {
	public int mWidth;
	/** The GL texture name, -1 until the texture is linked to GL. */
	public int mHWTextureID = -1;

	public AngleTexture(int width) {
		mWidth = width;
	}

	public void linkToGL(GL10 gl) {
		int[] names = new int[1];
		gl.glGenTextures(1, names, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, names[0]);
		mHWTextureID = names[0];
	}
}

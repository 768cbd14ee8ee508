package com.obnevo.worldpuzzlefull;

import com.angle.AngleSurfaceView;
import com.angle.AngleTexture;
import com.obnevo.worldpuzzlefull.levels.BaseLevel;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * Draws parts of the bound texture. A crop is {x, y, width, -height} in texture pixels, the form
 * GL_TEXTURE_CROP_RECT_OES takes.
 */
public class G {

	public static void bindTexture(AngleTexture texture, GL10 gl, int filter) {
		if (texture.mHWTextureID < 0)
			texture.linkToGL(gl);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.mHWTextureID);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, filter);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, filter);
	}

	/** x, y, w, h in screen pixels, y downwards from the top. */
	public static void draw(GL10 gl, int[] crop, float x, float y, float w, float h) {
		((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);
		((GL11Ext) gl).glDrawTexfOES(x, AngleSurfaceView.roHeight - y - h, 0, w, h);
	}

	/** x, y, w, h in the level's units; a level drawn from a half-size texture halves the crop. */
	public static void draw(GL10 gl, BaseLevel level, int[] crop, float x, float y, float w, float h) {
		if (level.renderLow)
			crop = new int[] { crop[0] / 2, crop[1] / 2, crop[2] / 2, crop[3] / 2 };
		float ppr = level.PixelsPerRow();
		draw(gl, crop, level.mParent.x + x * ppr, level.mParent.y + y * ppr, w * ppr, h * ppr);
	}
}

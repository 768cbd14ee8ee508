// Stand-in for the Angle engine's texture engine: a texture is known by its image's width; no
// pixels are uploaded.
package com.angle;

import android.content.res.Resources;
import android.graphics.BitmapFactory;

public class AngleTextureEngine {
	private final Resources mResources;

	public AngleTextureEngine(Resources resources) {
		mResources = resources;
	}

	public AngleTexture createTextureFromResourceId(int resourceId) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		bounds.inScaled = false;
		BitmapFactory.decodeResource(mResources, resourceId, bounds);
		return new AngleTexture(bounds.outWidth);
	}

	public void deleteTexture(AngleTexture texture) {
		if (texture != null)
			texture.mHWTextureID = -1;
	}
}

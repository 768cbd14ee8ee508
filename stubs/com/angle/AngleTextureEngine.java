// Stand-in for the Angle engine's texture engine: textures are known by their resource and size;
// no pixels are uploaded.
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
		return new AngleTexture(resourceId, bounds.outWidth, bounds.outHeight);
	}

	public void deleteTexture(AngleTexture texture) {
		if (texture != null)
			texture.mHWTextureID = -1;
	}
}

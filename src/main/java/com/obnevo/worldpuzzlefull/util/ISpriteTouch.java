/*
 * Callback that receives a touch action and coordinates for a sprite.
 */
package com.obnevo.worldpuzzlefull.util;

import com.obnevo.worldpuzzlefull.levels.Sprite;

public interface ISpriteTouch {
	boolean onTouchEvent(int action, float rx, float ry,
			float cx, float cy, int pid, Sprite sprite);
}

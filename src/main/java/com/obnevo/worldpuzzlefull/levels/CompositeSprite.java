/*
 * Groups part sprites into one piece that is moved, scaled and drawn as a unit, and records in
 * matrix which whole cells the parts fill.
 */
package com.obnevo.worldpuzzlefull.levels;

import com.angle.AngleVector;
import com.obnevo.worldpuzzlefull.G;

import javax.microedition.khronos.opengles.GL10;

/**
 * A piece made of parts placed in whole cells; matrix[x][y] is 1 where a part stands.
 */
public class CompositeSprite extends Sprite {
	public int[][] matrix;
	/** Drawn with a shadow while it is lifted. */
	public boolean shadow;
	public AngleVector moveFromPos = new AngleVector();
	private Sprite[] mSprites;

	public CompositeSprite(String name, int id, BaseLevel level, Sprite[] sprites) {
		// The base constructor gets a size of 0 because setSprites then sets w and h from the
		// parts.
		super(sprites[0].crop, name, 1, 1, 0, 0, id, level);
		setSprites(sprites);
	}

	public Sprite[] spriteSet() {
		return mSprites;
	}

	public void setSprites(Sprite[] sprites) {
		mSprites = sprites;
		w = 0;
		h = 0;
		for (Sprite s : sprites) {
			w = Math.max(w, s.x + s.w);
			h = Math.max(h, s.y + s.h);
		}
		// Parts at (0,0), (1,0) and (0,1), each 1 by 1, give w and h of 2 and a 2 by 2 matrix
		// whose cell (1,1) stays 0; part positions are cut to whole cells.
		matrix = new int[(int) w][(int) h];
		for (Sprite s : sprites)
			matrix[(int) s.x][(int) s.y] = 1;
		owner.doDraw = true;
	}

	@Override
	public Sprite clone(int id, float x, float y) {
		Sprite[] sprites = new Sprite[mSprites.length];
		for (int i = 0; i < sprites.length; i++)
			sprites[i] = mSprites[i].clone(0);
		CompositeSprite c = new CompositeSprite(name, id, owner, sprites);
		c.setPosition(x, y);
		c.scale = scale;
		return c;
	}

	@Override
	public void draw(GL10 gl) {
		if (shadow) {
			gl.glColor4f(0, 0, 0, 0.3f);
			for (Sprite s : mSprites)
				G.draw(gl, owner, s.frame_crops[s.frame], x + (s.x + 0.15f) * scale, y + (s.y + 0.15f) * scale, s.w * scale, s.h * scale);
		}
		// Parts are drawn in the piece's colour, not their own; the shadow is the same shapes in
		// 30 percent black, offset by 0.15 units.
		gl.glColor4f(r, g, b, a);
		for (Sprite s : mSprites)
			G.draw(gl, owner, s.frame_crops[s.frame], x + s.x * scale, y + s.y * scale, s.w * scale, s.h * scale);
	}
}

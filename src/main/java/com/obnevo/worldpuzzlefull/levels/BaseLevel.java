package com.obnevo.worldpuzzlefull.levels;

import android.view.MotionEvent;

import com.angle.AngleObject;
import com.angle.AngleSurfaceView;
import com.angle.AngleTexture;
import com.angle.AngleVector;
import com.obnevo.worldpuzzlefull.FieldLayout;
import com.obnevo.worldpuzzlefull.Game;
import com.obnevo.worldpuzzlefull.R;

import java.util.Arrays;
import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

/**
 * A puzzle level: its properties, its sprites and the view box FieldLayout fits to the screen.
 * Properties "w" and "h" give the size in level units; "sp:NAME" defines a sprite as
 * "cropX,cropY,cropW,-cropH,w,h[,rows,cols[,id]]", or a piece as "TILE;x,y;x,y..." of TILE parts
 * in those cells.
 */
public class BaseLevel extends AngleObject {
	public int mNumber;
	public int mSeed;
	public int mType;
	public FieldLayout mParent;
	protected Properties p;
	protected AngleSurfaceView mGLSurfaceView;
	public int w, h;
	/** True once load() has read the level. */
	public boolean load;

	public AngleTexture mDataTexture;
	public AngleTexture mBackgroundTexture;
	public int[] mBGCrop;
	public float bg_scale = 1;
	/** Set when the sprites come from the half-size texture. */
	public boolean renderLow;

	public int SCALE_MODE;
	public float viewLeft, viewTop, viewRight, viewBottom;
	public float viewPreferLeft, viewPreferTop;
	public float mFixedScale = 1, mFixedShiftX, mFixedShiftY;

	/** Sprites in drawing order from index 1; slot 0 stays empty. */
	public Sprite[] mSpriteCache = new Sprite[32];
	public int mSpriteMaxIndex;
	protected Sprite mClickSprite;
	protected AngleVector mClickPosition = new AngleVector();
	private Sprite mTouchSprite;

	public BaseLevel(int number, int seed, int type, FieldLayout parent, Properties p) {
		mNumber = number;
		mSeed = seed;
		mType = type;
		mParent = parent;
		this.p = p;
		mGLSurfaceView = Game.Instance.mGLSurfaceView;
	}

	public boolean load() {
		w = Integer.parseInt(p.getProperty("w", "0").trim());
		h = Integer.parseInt(p.getProperty("h", "0").trim());
		viewRight = w;
		viewBottom = h;
		load = true;
		return true;
	}

	/** A new sprite built from the definition "sp:name", or null when there is none. */
	public Sprite getSpriteByName(String name) {
		String def = p.getProperty("sp:" + name);
		if (def == null)
			return null;
		String[] parts = def.split(";");
		if (parts.length > 1) {
			Sprite tile = getSpriteByName(parts[0].trim());
			Sprite[] sprites = new Sprite[parts.length - 1];
			for (int i = 1; i < parts.length; i++) {
				String[] xy = parts[i].split(",");
				sprites[i - 1] = tile.clone(0, Float.parseFloat(xy[0].trim()), Float.parseFloat(xy[1].trim()));
			}
			return new CompositeSprite(name, 0, this, sprites);
		}
		String[] v = def.split(",");
		int[] crop = new int[4];
		for (int i = 0; i < 4; i++)
			crop[i] = Integer.parseInt(v[i].trim());
		return new Sprite(crop, name, v.length > 6 ? Integer.parseInt(v[6].trim()) : 1,
				v.length > 7 ? Integer.parseInt(v[7].trim()) : 1, Float.parseFloat(v[4].trim()),
				Float.parseFloat(v[5].trim()), v.length > 8 ? Integer.parseInt(v[8].trim()) : 0, this);
	}

	public void addSprite(Sprite s) {
		if (s.cacheIdx != 0)
			return;
		if (++mSpriteMaxIndex == mSpriteCache.length)
			mSpriteCache = Arrays.copyOf(mSpriteCache, mSpriteCache.length * 2);
		mSpriteCache[mSpriteMaxIndex] = s;
		s.cacheIdx = mSpriteMaxIndex;
		doDraw = true;
	}

	public void removeSprite(Sprite s) {
		if (s.cacheIdx == 0)
			return;
		mSpriteCache[s.cacheIdx] = null;
		s.cacheIdx = 0;
		doDraw = true;
	}

	/** Moves the sprite to the top of the drawing order. */
	public void zOrderUP(Sprite s) {
		removeSprite(s);
		addSprite(s);
	}

	/** The topmost clickable sprite under the point. */
	public Sprite getSpriteByPos(float x, float y) {
		return getSpriteMidByPos(x, y, null);
	}

	/** The topmost clickable sprite under the point, other than except. */
	public Sprite getSpriteMidByPos(float x, float y, Sprite except) {
		for (int i = mSpriteMaxIndex; i > 0; i--) {
			Sprite s = mSpriteCache[i];
			if (s != null && s != except && s.visible && s.clickable && x >= s.x && x <= s.x + s.w * s.scale
					&& y >= s.y && y <= s.y + s.h * s.scale)
				return s;
		}
		return null;
	}

	/**
	 * Hands touches to sprite touch listeners: a DOWN goes to the topmost clickable sprite under it
	 * if that has one, and the MOVEs and the UP that follow go to the same sprite.
	 */
	public boolean onTouchEvent(int action, float x, float y, float rawX, float rawY, int pointers) {
		if (action == MotionEvent.ACTION_DOWN) {
			Sprite hit = getSpriteByPos(x, y);
			mTouchSprite = hit != null && hit.touchListener != null ? hit : null;
		}
		Sprite s = mTouchSprite;
		if (s == null)
			return false;
		if (action == MotionEvent.ACTION_UP)
			mTouchSprite = null;
		return s.touchListener.onTouchEvent(action, x, y, rawX, rawY, pointers, s);
	}

	/** Screen pixels per level unit. */
	public float PixelsPerRow() {
		return mParent.mPixelsPerRow;
	}

	@Override
	public void step(float elapsed) {
		for (int i = 1; i <= mSpriteMaxIndex; i++) {
			Sprite s = mSpriteCache[i];
			if (s != null && s.isBuzzy()) {
				s.step(elapsed);
				doDraw = true;
			}
		}
		super.step(elapsed);
	}

	@Override
	public void draw(GL10 gl) {
		doDraw = false;
		for (int i = 1; i <= mSpriteMaxIndex; i++)
			if (mSpriteCache[i] != null && mSpriteCache[i].visible)
				mSpriteCache[i].draw(gl);
		super.draw(gl);
	}

	/** Returns the level to its start; a level without a reset of its own is loaded again. */
	public void reset() {
		mParent.loadLevel(mParent.mCurrentLevelId);
	}

	/** Undoes a move, in the levels that keep them. */
	public void back() {
	}

	public void showHelp() {
		Game.mPuzzleUI.showDialog(true, Game.r.getStringArray(R.array.level_names)[mType], p.getProperty("help", ""),
				"Ok", null, null, null);
	}

	public void reloadTextures() {
	}

	public void release() {
	}

	public void relayout() {
	}
}

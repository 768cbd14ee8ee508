package com.obnevo.worldpuzzlefull.levels;

import com.obnevo.worldpuzzlefull.G;
import com.obnevo.worldpuzzlefull.util.ISpriteTouch;

import javax.microedition.khronos.opengles.GL10;

/**
 * A picture on a level, placed in level units. crop is frame 0 of a sheet of rows x cols frames of
 * the level's texture, laid out left to right, then downwards.
 */
public class Sprite {
	public int[] crop;
	public int[][] frame_crops;
	public String name;
	public int rows, cols;
	public int id;
	public int frame;
	public float x, y, w, h;
	public float scale = 1;
	public float r = 1, g = 1, b = 1, a = 1;
	public boolean lightRender;
	public boolean visible = true;
	/** Index in the level's mSpriteCache, 0 while not added. */
	public int cacheIdx;
	public BaseLevel owner;
	boolean clickable = true;
	ISpriteTouch touchListener;

	private float moveTime, moveLeft, fromX, fromY, toX, toY;
	private int animTo;
	private float animSpeed, animLeft;

	public Sprite(int[] crop, String name, int rows, int cols, float w, float h, int id, BaseLevel owner) {
		this.crop = crop;
		this.name = name;
		this.rows = rows;
		this.cols = cols;
		this.w = w;
		this.h = h;
		this.id = id;
		this.owner = owner;
		frame_crops = new int[rows * cols][];
		for (int f = 0; f < frame_crops.length; f++)
			frame_crops[f] = new int[] { crop[0] + f % cols * crop[2], crop[1] - f / cols * crop[3], crop[2], crop[3] };
	}

	public void draw(GL10 gl) {
		gl.glColor4f(r, g, b, a);
		if (lightRender)
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
		G.draw(gl, owner, frame_crops[frame], x, y, w * scale, h * scale);
		if (lightRender)
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	}

	/** Runs a moveTo or an animate that is under way. */
	void step(float elapsed) {
		if (moveLeft > 0) {
			moveLeft -= elapsed;
			float done = moveLeft <= 0 ? 1 : 1 - moveLeft / moveTime;
			x = fromX + (toX - fromX) * done;
			y = fromY + (toY - fromY) * done;
		}
		if (animSpeed > 0) {
			animLeft -= elapsed;
			while (animLeft <= 0 && frame != animTo) {
				setFrame(frame + (animTo > frame ? 1 : -1));
				animLeft += animSpeed;
			}
			if (frame == animTo)
				animSpeed = 0;
		}
	}

	public boolean isBuzzy() {
		return moveLeft > 0 || animSpeed > 0;
	}

	/** Slides to x, y in the given seconds. */
	public void moveTo(float x, float y, float seconds) {
		fromX = this.x;
		fromY = this.y;
		toX = x;
		toY = y;
		moveTime = moveLeft = seconds;
	}

	/** Shows the frames from one frame to another, each for the given seconds. */
	public void animate(int fromFrame, int toFrame, float secondsPerFrame) {
		setFrame(fromFrame);
		animTo = toFrame;
		animSpeed = animLeft = fromFrame == toFrame ? 0 : secondsPerFrame;
	}

	public void setFrame(int frame) {
		this.frame = frame;
	}

	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void setBounds(float x, float y, float w, float h) {
		setPosition(x, y);
		this.w = w;
		this.h = h;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public void color(float r, float g, float b, float a) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
	}

	public void setClickable(boolean clickable) {
		this.clickable = clickable;
	}

	public void setTouchListener(ISpriteTouch listener) {
		touchListener = listener;
	}

	public Sprite clone(int id) {
		return clone(id, x, y);
	}

	public Sprite clone(int id, float x, float y) {
		Sprite s = new Sprite(crop, name, rows, cols, w, h, id, owner);
		s.setPosition(x, y);
		s.frame = frame;
		s.scale = scale;
		s.color(r, g, b, a);
		s.lightRender = lightRender;
		s.clickable = clickable;
		return s;
	}

	public Sprite clone(int id, float x, float y, boolean clickable) {
		Sprite s = clone(id, x, y);
		s.clickable = clickable;
		return s;
	}
}

/*
 * Runs a puzzle of two intersecting rings of ball sprites that the player turns until the colors
 * are grouped. load builds a two-row matrix of BallSprite from the level properties, and two slots
 * of ring 1 hold the same objects as two slots of ring 0. rotate reorders one ring's array and
 * re-links those shared slots. step animates the turn from angles stored by saveAngleState, then
 * fixPosition snaps each ball onto its slot. Touches either tap the background to turn a ring one
 * slot or drag a ball, rounding to whole 18-degree slots on release, and each move ends with
 * winCheck.
 */
package com.obnevo.worldpuzzlefull.levels;

import android.view.MotionEvent;

import com.angle.AngleVector;
import com.obnevo.worldpuzzlefull.FieldLayout;
import com.obnevo.worldpuzzlefull.G;
import com.obnevo.worldpuzzlefull.Game;
import com.obnevo.worldpuzzlefull.R;
import com.obnevo.worldpuzzlefull.ScaleMode;
import com.obnevo.worldpuzzlefull.util.ISpriteTouch;

import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

public class MarbleBalls extends BaseLevel
		implements ISpriteTouch {

	/**
	 * One row per ring, indexed by slot; [1][4] and [1][19] are the same objects as [0][19] and
	 * [0][4].
	 */
	private BallSprite[][] mGameMatrix;
	private byte[][] mInitMatrix;
	int colors = 3;
	/**
	 * Counts each color code over all 2*length entries, so shared balls are counted twice; the
	 * size of 4 limits color codes to 0..3.
	 */
	int[] numInRows;
	private int[] calcnum;
	int cross_type = 0;
	Sprite mBg;
	float rotAngle;
	float rotateTime;
	int rotCircle;
	/**
	 * Countdown before the shuffle in reset; a touch while it is positive cuts it to 0.001 so the
	 * next step shuffles.
	 */
	float initTime = 10;
	float rotateTimeInit = 0.3f;
	float resetTime;
	private int length;
	
	AngleVector vSaved = new AngleVector();
	/**
	 * Pointer angle in degrees around the touched ring's center at ACTION_DOWN.
	 */
	private double mSavedAngle;
	/**
	 * Drag offset in degrees from the last ACTION_MOVE, read again on ACTION_UP.
	 */
	private double prev_angle;

	public MarbleBalls(int id, int seed, FieldLayout parent, Properties pr) {
		super(id, seed, 20, parent, pr);
	}

	@Override
	public void draw(GL10 gl) {
		G.bindTexture(mDataTexture, gl, GL10.GL_LINEAR);

		doDraw = false;

		for (int i = 0; i <= mSpriteMaxIndex; i++) {
			if (mSpriteCache[i] != null && mSpriteCache[i].visible) {
				mSpriteCache[i].draw(gl);
			}
		}
	}

	@Override
	public void step(float ticks) {
		if (initTime > 0) {
			initTime -= ticks;
			if (initTime <= 0) {
				reset();
			}
		}
		if (rotateTime > 0) {
			rotateTime -= ticks;
			// Linear interpolation, e.g. rotAngle -18 with 0.15 of 0.3 left gives -18*(1-0.5) = -9
			// degrees.
			float angle = rotAngle * (1 - rotateTime / rotateTimeInit); 
			
			for (int x = 0; x < length; x++) {
				if (rotCircle == 0)				mGameMatrix[rotCircle][x].setAngle(347, 293, mGameMatrix[rotCircle][x].savedAngle + angle);
				else							mGameMatrix[rotCircle][x].setAngle(667, 293, mGameMatrix[rotCircle][x].savedAngle + angle);
			}
			// rotateTime can overshoot below zero, so fixPosition places the balls exactly on
			// their slots.
			if (rotateTime <= 0) {
				fixPosition();
			}
			doDraw = true;
		}
		
		super.step(ticks);
	}

	private void rotate(int circle, int rows, boolean anim) {
		rotCircle = circle;
		// Slots are 18 degrees apart, so rows = 1 gives a -18 degree animation.
		rotAngle = -rows * 18;
		// Must run before the reorder so each ball's savedAngle is the angle of its old slot,
		// where the animation starts.
		saveAngleState(circle);
		BallSprite[] tmp = new BallSprite[length];
		for (int x = 0; x < length; x++) {
			// Wraps the target index once, e.g. length 20, x = 19, rows = 1 gives r = 0; this
			// relies on |rows| <= length.
			int r = x + rows;
			if (r < 0) r +=length;
			if (r > length - 1) r -=length;
			tmp[r] = mGameMatrix[circle][x];
		}
		mGameMatrix[circle] = tmp;
		// the two circles share the balls at positions 4 and 19
		if (circle == 1) {
			// Copies the turned ring's new shared balls into the other ring so both rows again
			// reference the same two objects.
			mGameMatrix[0][4] = mGameMatrix[1][19];
			mGameMatrix[0][19] = mGameMatrix[1][4];
		} else {
			mGameMatrix[1][4] = mGameMatrix[0][19];
			mGameMatrix[1][19] = mGameMatrix[0][4];
		}

		// Without anim only the data order changes, and the caller must call fixPosition to move
		// the sprites.
		if (anim)		rotateTime = rotateTimeInit;
	}
	
	/**
	 * The turning ring is always written last, so the shared balls end up with its savedAngle and
	 * circle, which decide the center they orbit and which ring a drag on them turns.
	 */
	private void saveAngleState(int circle) {
		if (circle == 1) {
			for (int c = 0; c < 2; c++)	for (int x = 0; x < length; x++) {
				if (c == 0) {
					// E.g. x = 0 gives 476, the same direction as 116 degrees, and x = 1 gives
					// 458.
					mGameMatrix[c][x].saveAngle(360 - x * 18 + 116);
					mGameMatrix[c][x].circle = 0;
				} else {
					mGameMatrix[c][x].saveAngle(360 - x * 18 + 297);
					mGameMatrix[c][x].circle = 1;
				}
			}
		}
		else {
			for (int c = 1; c >= 0; c--) for (int x = 0; x < length; x++) {
				if (c == 0) {
					mGameMatrix[c][x].saveAngle(360 - x * 18 + 116);
					mGameMatrix[c][x].circle = 0;
				} else {
					mGameMatrix[c][x].saveAngle(360 - x * 18 + 297);
					mGameMatrix[c][x].circle = 1;
				}
			}
		}
	}

	/**
	 * Uses the same ring order as saveAngleState, so the shared balls take the position computed
	 * for the ring that turned last.
	 */
	private void fixPosition() {
		if (rotCircle == 1) {
			for (int c = 0; c < 2; c++)
				for (int x = 0; x < length; x++) {
					if (c == 0) {
						mGameMatrix[c][x].setAngle(347, 293, 360 - x * 18 + 116);
					} else {
						mGameMatrix[c][x].setAngle(667, 293, 360 - x * 18 + 297);
					}
				}
		} else {
			for (int c = 1; c >= 0; c--)
				for (int x = 0; x < length; x++) {
					if (c == 0) {
						mGameMatrix[c][x].setAngle(347, 293, 360 - x * 18 + 116);
					} else {
						mGameMatrix[c][x].setAngle(667, 293, 360 - x * 18 + 297);
					}
				}
			
		}
	}

	private void winCheck() {
		boolean win = false;
		calcnum = new int[4];
		for (int i = 0; i < calcnum.length; i++)
			calcnum[i] = 0;
		// Scans slots 0..length-2 of each ring; calcnum keeps, per color, the length of its latest
		// run, reset to 1 when the color differs from the previous slot, while prev_color restarts
		// at -1 for each ring.
		for (int c = 0; c < 2; c++) {
			int prev_color = -1;
			for (int x = 0; x < (length - 1); x++) {
				if (prev_color == -1 || prev_color == mGameMatrix[c][x].color)
					calcnum[mGameMatrix[c][x].color]++;
				else
					calcnum[mGameMatrix[c][x].color] = 1;
				prev_color = mGameMatrix[c][x].color;
			}
		}
		// Only 2 or 4 colors can set win; any other value leaves it false.
		if (colors == 2){
			if (calcnum[2] == 19 && calcnum[3] == 19)
				win = true;
			else
				win = false;
			
		}
		else if (colors == 4){
			if (calcnum[0] == 9 && calcnum[1] == 10 && calcnum[2] == 9 && calcnum[3] == 10) {
				win = true;
			}
			else
				win = false;
		}
		
		if (win) {
			FieldLayout.play(FieldLayout.sndOuch);
			mParent.loadNextLevel();
		}
	}

	@Override
	public boolean load() {
		if (super.load()) {
			mDataTexture = mGLSurfaceView.getTextureEngine()
					.createTextureFromResourceId(R.drawable.data_20);
			mBackgroundTexture = mDataTexture;

			mBGCrop = new int[] { 618, 1017, 400, -400 };
			// The colors, length and line_0/line_1 properties must be present and numeric, or
			// parseInt throws.
			colors = Integer.parseInt(p.getProperty("colors"));
			length = Integer.parseInt(p.getProperty("length"));
			numInRows = new int[4];

			// create sprites

			mBg = getSpriteByName("bg");
			addSprite(mBg);
			mBg.setTouchListener(this);
			
			Sprite t = getSpriteByName("balls");
			mGameMatrix = new BallSprite[2][length];
			mInitMatrix = new byte[2][length];
			for (int c = 0; c < 2; c++) {
				// Each line needs at least length comma-separated byte values.
				String[] init_data = p.getProperty("line_" + c).split(",");
				for (int x = 0; x < length; x++) {
					byte color = Byte.parseByte(init_data[x].trim());
					mInitMatrix[c][x] = color;
					numInRows[color]++;

					// Reuses ring 0 balls built earlier in this loop, which needs length > 19;
					// these objects keep circle 0 until saveAngleState changes it.
					if (c == 1 && x == 4) {
						mGameMatrix[c][x] = mGameMatrix[0][19];
					} else if (c == 1 && x == 19) {
						mGameMatrix[c][x] = mGameMatrix[0][4];
					} else {

						mGameMatrix[c][x] = new BallSprite(t, c, color, 0, this);
						// Distance in pixels from the ring center used by setAngle.
						mGameMatrix[c][x].radius = 226;
						mGameMatrix[c][x].setTouchListener(this);
						if (c == 0) {
							mGameMatrix[c][x].setAngle(347, 293, 360 - x * 18 + 116);
						} else {
							mGameMatrix[c][x].setAngle(667, 293, 360 - x * 18 + 297);
						}
						addSprite(mGameMatrix[c][x]);
					}

				}
			}
		}
		
		// Pads the view 40 units beyond the level on every side.
		viewLeft = -40;
		viewPreferLeft = -40;
		viewTop = -40;
		viewPreferTop = -40;
		viewRight = w+40;
		viewBottom = h+40;
		mFixedScale = 0.95f;
		bg_scale = 0.5f;
		SCALE_MODE = 0;
		mParent.SetScaleMode(ScaleMode.FixedScreen);
		
		return true;
	}

	@Override
	public void reset() {
		resetPuzzle();
	}

	@Override
	public void reloadTextures() {
		mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_20);
		mBackgroundTexture = mDataTexture;
	}
	
	@Override
	public void release() {
		Game.Instance.mGLSurfaceView.getTextureEngine().deleteTexture(mDataTexture);
	}
	
	private void resetPuzzle() {
		// Math.random()*4 - 2 truncates to -2..1 slots, applied to rings 1 and 0 in turn 1000
		// times without animation.
		for (int i = 0; i < 1000; i++) rotate(i % 2 == 0 ? 1 : 0, (int)(Math.random() * 4) - 2, false);
		fixPosition();
		doDraw = true;
	}

	@Override
	public boolean onTouchEvent(int event, float x, float y, float rawX, float rawY, int pointers, Sprite sprite) {
		if (initTime > 0) {
			initTime = 0.001f;
			return true;
		}		
		if (resetTime > 0) {
			return false;
		}
		switch (event) {
		case MotionEvent.ACTION_DOWN:
			vSaved.set(x, y);
			if (sprite instanceof BallSprite) {
				BallSprite s = (BallSprite) sprite;
				saveAngleState(s.circle);
				int circle = s.circle;
				float cx = 347;
				float cy = 293;
				if (circle == 1) cx = 667;
				// Degrees in (-180, 180] around the ring center 347,293 or 667,293.
				mSavedAngle = Math.atan2(cy-y, cx-x) / Math.PI * 180;
				prev_angle = 0;
			}
			doDraw = true;
			return true;
		case MotionEvent.ACTION_UP:
			if (sprite == mBg) {
				if (rotateTime <= 0 && resetTime <= 0) {
					// Left of x 512 turns ring 0, otherwise ring 1; above y 300 turns by +1 slot,
					// otherwise -1.
					rotate(x < 512 ? 0 : 1, y < 300 ? 1 : -1, true);
					winCheck();
				}
				return true;
			} else if (sprite instanceof BallSprite) {
				BallSprite s = (BallSprite) sprite;
				int circle = s.circle;
				// Converts degrees to slots, negated to match rotate, which animates by -rows*18;
				// e.g. prev_angle 40 gives -2.22, rounded to -2, and drags under 9 degrees snap
				// back.
				double angle = (prev_angle) / 18;
				angle = -angle;
				if (Math.abs(angle) >= 0.5) {
					rotate(circle, (int)(angle + (angle > 0 ? 0.5 : -0.5)), false);
				}
				fixPosition();
				winCheck();
			}
			doDraw = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (sprite instanceof BallSprite) {
				BallSprite s = (BallSprite) sprite;
				int circle = s.circle;
				float cx = 347;
				float cy = 293;
				if (circle == 1) cx = 667;
				double angle = Math.atan2(cy-y, cx-x) / Math.PI * 180;
				// Vibrates each time the whole-slot count of the drag changes.
				if ((int)(mSavedAngle - angle)/18 != (int)prev_angle/18) Game.vibrate(20);
				for (int xx = 0; xx < length; xx++) {
					// Turns the whole ring live from the angles saved at ACTION_DOWN.
					mGameMatrix[circle][xx].setAngle(cx, cy, (float) (mGameMatrix[circle][xx].savedAngle + (mSavedAngle - angle)));
				} 
				prev_angle = mSavedAngle - angle; 
				doDraw = true;
				return true;
			}
			doDraw = true;
			break;
		}
		return false;
	}
	
	/**
	 * A ball sprite placed on a circle by angle, showing the frame that matches its color.
	 */
	class BallSprite extends Sprite {

		float angle;
		float radius;
		private float savedAngle;
		int color;
		int circle;

		public BallSprite(Sprite t, int circle, int color, int order,
				BaseLevel parent) {
			super(t.crop, t.name, t.rows, t.cols, t.w, t.h, order,
					parent);
			this.color = color;
			this.circle = circle;
			this.setFrame(color);
		}

		public void setAngle(float cx, float cy, float angle) {
			this.angle = angle;
			float a = (float) (angle * 0.017453292519943295);
			// At angle 0 the center offset is (0, radius); subtracting half the size centers the
			// sprite on that point.
			x = (float) (cx + Math.sin(a) * this.radius) - w / 2f; 
			y = (float) (cy + Math.cos(a) * this.radius) - h / 2f; 
		}

		public void saveAngle(float angle) {
			savedAngle = angle;
		}

	}
	
}

/*
 * Runs a peg-solitaire style jump puzzle in which a ball is dragged two cells horizontally or
 * vertically over an occupied neighbour, and that neighbour fades out and is removed. load reads
 * the hole layout, the starting balls and an optional target layout from properties into byte
 * matrices, and reset rebuilds the ball sprites from the live matrix. Touch handling checks each
 * drag with canDoMove and records each jump in mMoveHistory so that back can undo it. step
 * advances the fade and reset timers, and checkWin runs after each removal to load the next level
 * or to schedule a reset when no jump is left.
 */
package com.obnevo.worldpuzzlefull.levels;

import android.view.MotionEvent;

import com.obnevo.worldpuzzlefull.FieldLayout;
import com.obnevo.worldpuzzlefull.G;
import com.obnevo.worldpuzzlefull.Game;
import com.obnevo.worldpuzzlefull.R;
import com.obnevo.worldpuzzlefull.ScaleMode;

import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

public class ChinaCheckersPuzzle extends BaseLevel {
	/**
	 * Template cloned for every ball that reset and back create.
	 */
	private Sprite mGold;
	private Sprite mBackButton;

	public ChinaCheckersPuzzle(int id, int seed, FieldLayout parent, Properties p) {
		super(id, seed, 8, parent, p);
	}

	@Override
	public void draw(GL10 gl) {
		G.bindTexture(mDataTexture, gl, GL10.GL_LINEAR);
		gl.glColor4f(1f, 1f, 1f, 1f);
		super.draw(gl);
	}

	/**
	 * Last floored touch cell, so the ball tint is recomputed only when the finger enters a new
	 * cell.
	 */
	private int prevX, prevY;
	class BallSprite extends Sprite {
		/**
		 * Cell where the current drag started; it is the jump origin and the snap-back target.
		 */
		float sx, sy;

		public BallSprite(Sprite s, BaseLevel owner, int id, float x, float y) {
			super(s.crop, s.name, s.rows, s.cols, s.w, s.h, id, owner);
			this.x = x;
			this.y = y;
			sx = x;
			sy = y;
		}

		@Override
		public void draw(GL10 gl) {
			super.draw(gl);
		}

		@Override
		public BallSprite clone(int id, float x, float y) {
			return new BallSprite(this, owner, id, x, y);
		}

		public void savePosition(float x, float y) {
			sx = x;
			sy = y;
		}
	}

	/**
	 * All matrices are indexed [x][y]; in mGameMatrix 1 means a ball and 0 an empty cell, and a
	 * nonzero mTileMatrix cell is a hole, but only tile value 1 lets a ball jump from it.
	 */
	byte[][] mInitMatrix;
	byte[][] mGameMatrix;
	byte[][] mTileMatrix;
	byte[][] mFinalMatrix;

	/**
	 * Each row holds from-x, from-y, to-x, to-y, removed-x, removed-y; w*h+1 rows suffice because
	 * every recorded jump removes a ball.
	 */
	private int mMoveHistory[][];
	private int mMoves;
	private float mResetTimer;

	private BallSprite bsDelete;
	/**
	 * Seconds of fade left for bsDelete, starting at 0.5.
	 */
	private float mDeleteCounter;

	@Override
	public boolean onTouchEvent(int action, float x, float y, float mx, float my, int touchCount) {
		doDraw = true;
		// A touch during a fade finishes the removal immediately, so the board is settled before
		// the new gesture is handled.
		if(mDeleteCounter > 0.0f && bsDelete != null) {
			removeSprite(bsDelete);
			mGameMatrix[(int)bsDelete.x][(int)bsDelete.y] = 0;
			checkWin();
			bsDelete = null;
		}
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mClickSprite = null;

			if(bsDelete != null) return true;

			Sprite sprite = getSpriteByPos(x, y);
			if (sprite == mBackButton) {
				mBackButton.a = 0.5f;
				back();
				return true;
			}
			if (sprite == null || sprite.isBuzzy() || !(sprite instanceof BallSprite))
				return false;
			BallSprite bs = (BallSprite) sprite;

			zOrderUP(bs);
			bs.savePosition(sprite.x, sprite.y);

			mClickSprite = sprite;
			// Offset from the ball's origin to the finger, so the ball keeps its grip point
			// instead of snapping under the finger.
			mClickPosition.set(x - mClickSprite.x, y - mClickSprite.y);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mClickSprite != null) {
				mClickSprite.x = x - mClickPosition.mX;
				mClickSprite.y = y - mClickPosition.mY;
				bs = (BallSprite) mClickSprite;
				{
					int fx = (int) Math.floor(x);
					int fy = (int) Math.floor(y);
					if (fx != prevX || fy != prevY) {
						// tint the ball red while hovering over a cell it cannot jump to
						if (!canDoMove((int)bs.sx, (int)bs.sy, fx, fy)) {
							bs.g = 0.0f;
							bs.b = 0.0f;
						} else {
							bs.g = 1.0f;
							bs.b = 1.0f;
						}
					}

					prevX = fx;
					prevY = fy;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if(mMoves != 0) mBackButton.a = 1.0f;
			if (mClickSprite != null) {
				bs = (BallSprite) mClickSprite;
				bs.g = 1.0f;
				bs.b = 1.0f;

				int ix = (int) bs.sx;
				int iy = (int) bs.sy;
				// The dominant axis of a drag longer than half a cell picks a target two cells
				// away; for example, starting at (3,4) and released at (4.8,4.3), dx 1.8 beats dy
				// 0.3, giving (5,4). A shorter drag leaves the target on the start cell, which
				// canDoMove rejects.
				if (Math.abs(mClickSprite.x - bs.sx) > 0.5f || Math.abs(mClickSprite.y - bs.sy) > 0.5f) {
					if (Math.abs(mClickSprite.x - bs.sx) > Math.abs(mClickSprite.y - bs.sy)) {
						if (mClickSprite.x > bs.sx) {
							ix += 2;
						} else {
							ix -= 2;
						}
					} else {
						if (mClickSprite.y > bs.sy) {
							iy += 2;
						} else {
							iy -= 2;
						}
					}
				}

				if(!canDoMove((int)bs.sx, (int)bs.sy, ix, iy)) {
					Game.vibrate(200);
					// The ball animates back to its start over 0.2 seconds.
					bs.moveTo(bs.sx, bs.sy, 0.2f);
				} else {
					bs.x = ix;
					bs.y = iy;
					mGameMatrix[(int)bs.sx][(int)bs.sy] = 0;
					mGameMatrix[ix][iy] = 1;
					bsDelete = null;
					// The jumped ball is found by sampling the centre of the middle cell while
					// excluding bs; from (2,5) to (2,3) this samples (2.5, 4.5).
					if(bs.sx == ix) bsDelete = (BallSprite) getSpriteMidByPos(ix + 0.5f, Math.min(bs.sy, bs.y) + 1 + 0.5f, bs);
					else if(bs.sy == iy) bsDelete = (BallSprite) getSpriteMidByPos(Math.min(bs.sx, bs.x) + 1 + 0.5f, iy + 0.5f, bs);
					if(bsDelete == null)
						return true;
					mMoveHistory[mMoves][0] = (int) bs.sx;
					mMoveHistory[mMoves][1] = (int) bs.sy;
					mMoveHistory[mMoves][2] = ix;
					mMoveHistory[mMoves][3] = iy;
					mMoveHistory[mMoves][4] = (int)bsDelete.x;
					mMoveHistory[mMoves][5] = (int)bsDelete.y;
					if(mMoves == 0) mBackButton.a = 1.0f;
					mMoves++;
					// step fades the ball over half a second, then removes it and clears its cell.
					mDeleteCounter = 0.5f;
				}
			}
			break;
		}
		return false;
	}

	@Override
	public void back() {
		// Undo does nothing without history or while a reset is pending.
		if(mMoves == 0 || mResetTimer > 0) return;
		mMoves--;
		int q[] = mMoveHistory[mMoves];
		// Sampling slightly inside the landing cell finds the ball that moved there.
		BallSprite bs = (BallSprite) getSpriteByPos(q[2]+0.1f, q[3]+0.1f);
		bs.x = q[0];
		bs.y = q[1];
		// The removed ball is recreated from the gold template.
		addSprite(new BallSprite(mGold.clone(0), this, 1, q[4], q[5]));
		mGameMatrix[q[0]][q[1]] = 1;
		mGameMatrix[q[2]][q[3]] = 0;
		mGameMatrix[q[4]][q[5]] = 1;
		if(mMoves == 0) mBackButton.a = 0.3f;
		doDraw = true;
	}

	private void checkWin() {
		boolean win = true;
	
		int n = 0;
		for(int y = 0; y < h; y++) {
			for(int x = 0; x < w; x++) {
				// Only balls on tiles of value 1 are counted.
				if(mGameMatrix[x][y] != 0 && mTileMatrix[x][y] == 1) n++;
			}	
		}
		
		// At most one counted ball makes the level a candidate win.
		if(n > 1) win = false;
		
		if(!win) {
			if(!haveMoves()) {
				FieldLayout.play(FieldLayout.sndEvilLaff);
				mResetTimer = 3.0f;
			} 
		}
		
		// With a target layout the whole board must match it exactly; a mismatch counts as a loss
		// and gets the same delayed reset.
		if(win && mFinalMatrix != null ) {
			for(int y = 0; y < h && win; y++) {
				for(int x = 0; x < w; x++) {
					if(mGameMatrix[x][y] != mFinalMatrix[x][y] ) {
						win = false;
						FieldLayout.play(FieldLayout.sndEvilLaff);
						mResetTimer = 3.0f;
						break;
					}
				}	
			}
		}
		
		if(win) {
			FieldLayout.play(FieldLayout.sndOuch);
			mParent.loadNextLevel();
		}
	}

	/**
	 * Tries all four two-cell jumps from every cell; targets off the board fail the bounds test in
	 * canDoMove.
	 */
	private boolean haveMoves() {
		for(int y = 0; y < h; y++) {
			for(int x = 0; x < w; x++) {		
				if(canDoMove(x, y, x + 2, y) || canDoMove(x, y, x - 2, y)
						|| canDoMove(x, y, x, y + 2) || canDoMove(x, y, x, y - 2)) {
					return true;
				}
			}	
		}
		return false;
	}

	private boolean canDoMove(int sx, int sy, int x, int y) {
		boolean res = true;
		if(sx == x && sy == y) {
			res = false;
		}
		// Every later matrix access is guarded by res, so out-of-range coordinates never index the
		// arrays.
		if(sx < 0 || sx >= w || sy < 0 || sy >= h || x < 0 || x >= w || y < 0 || y >= h) {
			res = false;
		}
		if(res && mTileMatrix[x][y] == 0) {
			res = false;
		}

		// The source cell must hold a ball and sit on a tile of value 1.
		if(res && (mGameMatrix[sx][sy] != 1 || mTileMatrix[sx][sy] != 1)) {
			res = false;
		}
		
		// a move must jump exactly over one occupied cell
		boolean correct = false;
		if(res && sx == x && Math.abs(sy-y) == 2 && mGameMatrix[x][Math.min(sy, y)+1] == 1) {
			correct = true;
		}
		
		if(res && sy == y && Math.abs(sx-x) == 2 && mGameMatrix[Math.min(sx, x)+1][y] == 1) {
			correct = true;
		}
		
		// The landing cell must be empty and the jump must have passed one of the two shape checks
		// above.
		if(res && (mGameMatrix[x][y] != 0 || !correct)) {
			res = false;
		}

		return res;
	}

	@Override
	public void step(float time) {
		// A pending reset takes priority, and any fade waits until it has run.
		if(mResetTimer > 0.0f) {
			mResetTimer -= time;
			if(mResetTimer <= 0.0f) {
				reset();
			}
		} else if(mDeleteCounter > 0.0f && bsDelete != null) {
			mDeleteCounter -= time;
			// Alpha follows the remaining time, falling from 0.5 toward 0.
			bsDelete.a = mDeleteCounter;
			doDraw = true;
			if(mDeleteCounter <= 0.0f) {
				removeSprite(bsDelete);
				mGameMatrix[(int)bsDelete.x][(int)bsDelete.y] = 0;
				checkWin();
				bsDelete = null;
			}
		}
		super.step(time);
	}

	/**
	 * Counts cells in the 3x3 block around (bx,by), clipped to the board, that are occupied by a
	 * value other than color.
	 */
	private int calcTurnedCells(int bx, int by, int color) {
		int t = 0;
		for (int ay = by - 1; ay <= by + 1; ay++) {
			for (int ax = bx - 1; ax <= bx + 1; ax++) {
				if (ax < 0 || ax >= w || ay < 0 || ay >= h)
					continue;
				if (mGameMatrix[ax][ay] != 0 && mGameMatrix[ax][ay] != color) {
					t++;
				}
			}
		}
		return t;
	}

	@Override
	public boolean load() {
		mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_8);
		mBackgroundTexture = mDataTexture;
		mBGCrop = new int[] { 576, 228, 100, -100 };
		if (super.load()) {
			Sprite bg = getSpriteByName("bg");
			bg.setClickable(false);
			addSprite(bg);
			bg.setPosition(-1, -1);
			mBackButton = getSpriteByName("back");
			mBackButton.a = 0.3f;
			mBackButton.x = w + 0.25f;
			mBackButton.y = -0.6f;
			addSprite(mBackButton);
			
			Sprite hole = getSpriteByName("hole");
			mGold = getSpriteByName("gold");
			mInitMatrix = new byte[w][h];
			mGameMatrix = new byte[w][h];
			mTileMatrix = new byte[w][h];
			mMoveHistory = new int[w * h + 1][6];
			// A target layout is loaded only when final_0 exists, and then every final_y row is
			// read.
			if(p.containsKey("final_0")) {
				mFinalMatrix = new byte[w][h];
			}

			for (int y = 0; y < h; y++) {
				// Each row y needs comma-separated init_y and line_y properties with at least w
				// entries; a non-numeric entry makes Byte.parseByte throw NumberFormatException.
				String[] line0 = p.getProperty("init_"+y).split(",");
				String[] line1 = p.getProperty("line_"+y).split(",");
				String[] line3 = null;
				if(mFinalMatrix != null) line3 = p.getProperty("final_"+y).split(",");
				for(int x = 0; x < w; x++) {
					mInitMatrix[x][y] = Byte.parseByte(line0[x].trim());
					mGameMatrix[x][y] = mInitMatrix[x][y];
					mTileMatrix[x][y] = Byte.parseByte(line1[x].trim());
					if(mFinalMatrix != null && line3 != null) {
						mFinalMatrix[x][y] = Byte.parseByte(line3[x].trim());
					}
				}
			}
			
			for(int y = 0; y < h; y++) {
				for(int x = 0; x < w; x++) {
					// Hole sprites are not clickable, so touches on the board reach the balls.
					if(mTileMatrix[x][y] != 0) {
						Sprite s = hole.clone(0, x, y);
						s.setClickable(false);
						addSprite(s);
					}
				}	
			}
		}

		// The view extends five cells past the board on every side.
		viewLeft = -5;
		viewPreferLeft = -5;
		viewTop = -5;
		viewPreferTop = -5;
		viewRight = w + 5;
		viewBottom = h+5;

		bg_scale = 0.5f;

		SCALE_MODE = 0;
		mFixedScale = 0.8f;
		mFixedShiftX = -1;
		mParent.SetScaleMode(ScaleMode.FixedScreen);
		reset();
		return true;
	}

	@Override
	public void reloadTextures() {
		mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_8);
		mBackgroundTexture = mDataTexture;
	}

	@Override
	public void release() {
		Game.Instance.mGLSurfaceView.getTextureEngine().deleteTexture(mDataTexture);
		mBackgroundTexture = null;
	}

	@Override
	public void relayout() {
	}

	@Override
	public void reset() {
		mResetTimer = 0.0f;
		mBackButton.a = 0.3f;
		mMoves = 0;
		for(int y = 0; y < h; y++) {
			for(int x = 0; x < w; x++) {
				mGameMatrix[x][y] = mInitMatrix[x][y];
			}
		}
		// Every BallSprite cache slot from index 1 up is cleared along with its cacheIdx, and then
		// one ball is added for each occupied cell.
		for(int i = 1; i < mSpriteCache.length; i++) {
			if(mSpriteCache[i] instanceof BallSprite) {
				mSpriteCache[i].cacheIdx = 0;
				mSpriteCache[i] = null;
			}
		}
		for(int y = 0; y < h; y++) {
			for(int x = 0; x < w; x++) {
				if(mGameMatrix[x][y] != 0) {
					addSprite(new BallSprite(mGold.clone(0), this, 1, x, y));
				}
			}
		}
	}

}

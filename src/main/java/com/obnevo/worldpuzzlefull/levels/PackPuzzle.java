/*
 * Runs a packing puzzle in which pieces with several orientation shapes are dragged onto an
 * mRows×mCols board. Pieces start at half scale at their home spots. Dropping a piece in bounds on
 * free cells snaps it to the nearest whole cell at full scale, and a quick tap rotates it.
 * mGameMatrix is rebuilt from the full-scale pieces, leaving out the one being dragged, and is
 * used to refuse overlaps. Each drop starts a 0.3 s timer, after which checkWin advances the level
 * once every piece is full-scale and on the board.
 */
package com.obnevo.worldpuzzlefull.levels;

import android.view.MotionEvent;

import com.angle.AngleVector;
import com.obnevo.worldpuzzlefull.FieldLayout;
import com.obnevo.worldpuzzlefull.G;
import com.obnevo.worldpuzzlefull.Game;
import com.obnevo.worldpuzzlefull.R;
import com.obnevo.worldpuzzlefull.ScaleMode;

import java.util.ArrayList;
import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

public class PackPuzzle extends BaseLevel {
	
	public PackPuzzle(int id, int seed, FieldLayout layout, Properties p) {
		super(id, seed, 16, layout, p);
	}


	private int mRows, mCols;
	private ArrayList<PackSprite> mFigures = new ArrayList<PackSprite>();
	/**
	 * Indexed [x][y]. A cell is 1 when some placed piece's shape covers it.
	 */
	int[][] mGameMatrix;
	private PackSprite mTileToMove;
	private Sprite digits;
	private int numColors;
	private float mSavedX;
	private float mSavedY;
	/**
	 * The offset from the touch point to the piece origin, so dragging keeps the piece from
	 * jumping under the finger.
	 */
	private AngleVector mSavedPos = new AngleVector();
	private long mClickTime;
	private boolean doRotate;
	
	private void mixPuzzle() {
	}
	
	@Override
	public void draw(GL10 gl) {
		G.bindTexture(mDataTexture, gl, GL10.GL_LINEAR);
		gl.glColor4f(1, 1, 1, 1);
		super.draw(gl);
	}
	
	@Override
	public boolean onTouchEvent(int action, float x1, float y1, float x2,
			float y2, int touchCount) {
		switch(action) {
		case MotionEvent.ACTION_DOWN:
			mTileToMove = (PackSprite) getSpriteMidByPos(x1, y1, null);
			if (mTileToMove == null) return false;
			// Full scale while dragged. updateMatrix skips mTileToMove so the piece's own old
			// cells never block its drop.
			mTileToMove.setScale(1f);
			mTileToMove.shadow = true;
			zOrderUP(mTileToMove);
			
			updateMatrix();
			
			mClickTime = System.currentTimeMillis();
			doDraw = true;
			
			mTileToMove.moveFromPos.set(mTileToMove.x, mTileToMove.y);
			mSavedX = x1;
			mSavedY = y1;
			mSavedPos.set(x1 - mTileToMove.x, y1 - mTileToMove.y);
			
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mTileToMove != null) {
				mTileToMove.x = x1 - mSavedPos.mX; 
				mTileToMove.y = y1 - mSavedPos.mY;
				doDraw = true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mTileToMove != null) {
				// Rounds to the nearest cell: 2.4 gives floor(2.9) = 2, and 2.6 gives 3.
				float tx = (int) Math.floor(mTileToMove.x + 0.5f);
				float ty = (int) Math.floor(mTileToMove.y + 0.5f);
				
				// a short tap in place rotates the piece
				if ((System.currentTimeMillis() - mClickTime < 500) && Math.abs(mSavedX - x1) < 0.05 && Math.abs(mSavedY - y1) < 0.05) {
					mTileToMove.x = mTileToMove.moveFromPos.mX; 
					mTileToMove.y = mTileToMove.moveFromPos.mY;
					mTileToMove.rotate();
				}
				
				// Check game matrix
				// no intersections
				if (!inTable(mTileToMove, tx, ty)) {
					mTileToMove.setScale(0.5f);
				} else if (!canPlace(mTileToMove, (int)tx, (int)ty)) {
					mTileToMove.setScale(0.5f);
					mTileToMove.moveTo(mTileToMove.ix, mTileToMove.iy, 0.2f);
				} else {
					mTileToMove.moveTo(tx, ty, 0.2f);
				}
				
				updateMatrix();
				checkWinTimer = 0.3f;
				mTileToMove.shadow = false;
				mTileToMove = null;
				doDraw = true;
				
			} break;
		}
		return false;
	}
	
	/**
	 * Conflicts only where both the board and the piece's own shape matrix are 1, so pieces may
	 * share bounding boxes. The caller checks inTable first, which keeps the indexes inside
	 * mGameMatrix.
	 */
	private boolean canPlace(CompositeSprite c, int tx, int ty) {
		boolean success = true;
		for (int my = ty; my < (int) (ty + c.h); my++)
			for (int mx = tx; mx < (int) (tx + c.w); mx++) {
				if (success && mGameMatrix[mx][my] == 1 && c.matrix[mx - tx][my - ty] == 1) {
					success = false;
					break;
				}
			}
		return success;
	}
	
	private void updateMatrix() {
		for (int my = 0; my < mRows; my++)
			for (int mx = 0; mx < mCols; mx++)
				mGameMatrix[mx][my] = 0;
		
		int tx, ty;
		for(PackSprite p: mFigures) {
			// Half-scale pieces are parked off the board and do not occupy cells.
			if (p.scale == 1f && p != mTileToMove) {
				tx = (int)p.x;
				ty = (int)p.y;
				for (int my = ty; my < (int) (ty + p.h); my++)
					for (int mx = tx; mx < (int) (tx + p.w); mx++) {
						mGameMatrix[mx][my] = p.matrix[mx - tx][my - ty] == 0 ? mGameMatrix[mx][my] : 1; 
					}
			}
		}
	}
	
	private boolean inTable(Sprite ds, float tx, float ty) {
		// The piece's whole bounding box must fit. For example, a 2-wide piece at x=3 on a
		// 4-column board gives 5 > 4 and fails.
		return tx >= 0 && (int) (ds.w + tx) <= mCols && ty >= 0 && (int) (ds.h + ty) <= mRows;
	}

	private void checkWin() {
		boolean win = true;
		for (PackSprite p: mFigures) {
			// A piece counts as placed only at full scale and inside the board, so a piece still
			// being dragged or parked fails.
			if (p.scale != 1f || !inTable(p, p.x, p.y)) {
				win = false;
				break;
			}
		}
		if (win) {
			FieldLayout.play(FieldLayout.sndOuch);
			mParent.loadNextLevel();
		}
	}
	
	private boolean canMove(int x, int y, int nx, int ny) {
		if (x < 0 || x > mCols - 1 || y < 0 || y > mRows - 1
		||	nx < 0 || nx > mCols - 1||	ny < 0 || ny > mRows - 1
		||	(x == nx && y == ny))
			return false;
		else
			return true;
	}

	@Override
	public void reset() {
		// Sends every piece back home at half scale and empties the board matrix.
		for (PackSprite p: mFigures) {
			p.setScale(0.5f);
			p.moveTo(p.ix, p.iy, 0.2f);
		}
		updateMatrix();
	}
	
	float checkWinTimer = 0;

	@Override
	public void step(float elapsed) {
		// Delays checkWin until the drop's 0.2 s snap animation has had time to run.
		if (checkWinTimer > 0) {
			checkWinTimer -= elapsed;
			if (checkWinTimer <= 0) {
				checkWin();
			}
		}
		super.step(elapsed);
	}


	@Override
	public void reloadTextures() {
		mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_16);
		mBackgroundTexture = mDataTexture;
	}


	@Override
	public void release() {
		Game.Instance.mGLSurfaceView.getTextureEngine().deleteTexture(mDataTexture);
		mBackgroundTexture = null;
	}
	
	Sprite mBackSprite;
	
	@Override
	public boolean load() {
		

		mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_16);
		mBackgroundTexture = mDataTexture;
		
		mBGCrop = new int[]{640, 512 - 105, 300, -279};
		
		if (!super.load()) {
			return false;
		}
		

		Sprite mBackSprite = getSpriteByName("bg");
		mBackSprite.setClickable(false);
		addSprite(mBackSprite);
		mBackSprite.setPosition(-0.5f, -0.5f);
		
		
		mRows = Integer.parseInt(p.getProperty("rows", "4"));
		mCols = Integer.parseInt(p.getProperty("cols", "4"));
		
		
        getSpriteByName("t_0");
        
        String[] ps;
        
        float ix, iy;
        int iframe;
        CompositeSprite[] set;
		// Each "piece_i" holds "ix, iy, frame, name0, name1, ...", and every name is cloned as one
		// orientation. For example, "5, 0, 1, a, b" gives two orientations, starting on b at home
		// (5,0).
		int numPieces = Integer.parseInt(p.getProperty("num_pieces", "0"));
		for (int i = 0; i < numPieces; i++) { 
			ps = p.getProperty("piece_" + i).split(",");
			ix = Float.parseFloat(ps[0].trim());
			iy = Float.parseFloat(ps[1].trim());
			iframe = Integer.parseInt(ps[2].trim());
			
			int numSprites = ps.length - 3;
			
			set = new CompositeSprite[numSprites];
			for(int k = 3; k < ps.length; k++) 		
				set[k - 3] = (CompositeSprite)(getSpriteByName(ps[k]).clone(0));
			PackSprite packs = new PackSprite(set, "#" + i, this);
			packs.setInitialPos(ix, iy);
			packs.rotate(iframe);
			packs.setScale(0.5f);
			
			addSprite(packs);
			mFigures.add(packs);
		}
		
		// Sized from the rows and cols properties, which default to 4.
		mGameMatrix = new int[mCols][mRows];
		mixPuzzle();
		
		viewLeft = -4;
		viewPreferLeft = -4;
		viewTop = -4;
		viewPreferTop = -4;
		viewRight = w + 14;
		viewBottom = h + 14;

		mFixedShiftY = 0.4f;
		mFixedShiftX = -2f;
		
		mFixedScale = 0.9f;
		bg_scale = 1.0f;
		
		SCALE_MODE = 0;
		mParent.SetScaleMode(ScaleMode.FixedScreen);
		return true;
	}		
	
	
	/**
	 * Holds all orientation shapes of one piece plus its home position (ix, iy). rotate swaps in
	 * the chosen shape's sprite set.
	 */
	class PackSprite extends CompositeSprite {
		
		private int currentPos;
		CompositeSprite[] m_set;
		float ix, iy;
		
		public void setInitialPos(float x, float y) {
			ix = x;
			iy = y;
			this.x = x;
			this.y = y;
		}
		
		public PackSprite(CompositeSprite[] sprites, String name, BaseLevel level) {
			super(name, 0, level, sprites[0].spriteSet());
			this.m_set = sprites;
			
		}
		
		public void rotate(int to) {
			currentPos = to;
			setSprites(m_set[to].spriteSet());
		}
		
		public void rotate() {
			currentPos++;
			// Cycles through the orientations. With four shapes, index 3 wraps to 0.
			if (currentPos == m_set.length) currentPos = 0;
			setSprites(m_set[currentPos].spriteSet());
		}
		
		@Override
		public void setScale(float s) {
			// Scales every orientation, so a later rotate shows a shape at the same scale.
			this.scale = s;
			for (CompositeSprite ss: m_set) {
				ss.setScale(s);
			}
		}
	}
}

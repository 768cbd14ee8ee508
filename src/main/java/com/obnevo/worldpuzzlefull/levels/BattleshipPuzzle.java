/*
 * Runs a grid puzzle in which ship sprites are dragged from a side area onto an mCols by mRows
 * board. Ships must stay inside the board, keep a one-cell gap from each other and avoid every
 * clue cell. load builds the board, the clue sprites and the side ships from the level Properties.
 * onTouchEvent moves, snaps or rotates a ship, then calls checkWin. checkWin tests the layout
 * against the rule chosen by the "type" property and loads the next level when every clue matches.
 */
package com.obnevo.worldpuzzlefull.levels;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.obnevo.worldpuzzlefull.FieldLayout;
import com.obnevo.worldpuzzlefull.G;
import com.obnevo.worldpuzzlefull.Game;
import com.obnevo.worldpuzzlefull.R;
import com.obnevo.worldpuzzlefull.ScaleMode;

import java.util.ArrayList;
import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

public class BattleshipPuzzle extends BaseLevel {

	/**
	 * Values of the "type" property, stored in mGameType; they select the checks run in checkWin
	 * and the clue lines built in load.
	 */
	private static final int MINESWEEP = 0;
	private static final int FIRSTTUBE = 1;
	private static final int NUM_TUBES = 2;
	
	private static final int EDIT_MODE = 3;

	private int mGameType = MINESWEEP;
	
	private Sprite mBackSprite;
	private Sprite mDigsea;
	private Sprite mIsles;
	private Sprite mTarget;
	private Sprite mDigits;
	
	/**
	 * All three matrices are indexed [column][row]. In mInitMatrix, -1 marks a free cell, 0 to 9 a
	 * digit clue and 10 or more an isle.
	 */
	byte[][] mInitMatrix;
	byte[][] mFinishMatrix;
	byte[][] mGameMatrix;
	/**
	 * Clue values read from the line_N properties; each inner array has max(mCols, mRows) entries.
	 */
	int[][] mCheckLines;
	
	/**
	 * Offset of the background and margin clues from the board origin, read from the "shift"
	 * property.
	 */
	private float mShift;
	private int mRows;
	private int mCols;
	
	public BattleshipPuzzle(int id, int seed, FieldLayout parent,
			Properties p) {
		super(id, seed, 11, parent, p);
	}

	public void draw(GL10 gl) {
		G.bindTexture(mDataTexture, gl, GL10.GL_LINEAR);
		gl.glColor4f(1.f, 1.f, 1.f, 1.f);
		super.draw(gl);
	}
	@Override
	public boolean onTouchEvent(int op, float x, float y, float x0, float y0,
			int number) {
		switch(op)
		{
		case MotionEvent.ACTION_DOWN :
			Sprite s = getSpriteByPos(x, y);
			// Only ship sprites can be picked up; the returned true lets the later MOVE and UP
			// events reach mClickSprite.
			if (s != null && !s.isBuzzy() && s instanceof BattleshipSprite)
			{
				zOrderUP(s);
				((BattleshipSprite) s).savedPos(s.x, s.y);
				mClickSprite = s;
				mClickPosition.set(x - mClickSprite.x, y - mClickSprite.y);
				mClickTime = System.currentTimeMillis();
				mSavedX = x;mSavedY = y;
				doDraw = true;
				return true;
			}
			else
				return false;
		case MotionEvent.ACTION_UP :
			
			if (mClickSprite != null)
			{
				BattleshipSprite sprite = (BattleshipSprite) mClickSprite;
				sprite.g = 1.f; sprite.b = 1.f;
				
				// Rounding to the nearest cell: a ship dropped at x = 2.6 snaps to column 3, and
				// one at 2.4 snaps to column 2.
				int nx = (int) Math.floor(mClickSprite.x + 0.5f);
				int ny = (int) Math.floor(mClickSprite.y + 0.5f);
				
				// A press shorter than 500 ms whose pointer moved less than 0.05 on each axis
				// counts as a tap, and a tap rotates the ship instead of moving it.
				if ( System.currentTimeMillis() - mClickTime < 500 &&
						Math.abs(mSavedX - x) < 0.05 && Math.abs(mSavedY - y) < 0.05) //rotate
				{
					sprite.rotate();
					if (!canPlace(sprite, sprite.x, sprite.y))
					{
						// A rotated ship that no longer fits goes back to its home spot (ix, iy),
						// not to its position at touch-down.
						sprite.moveTo(sprite.ix, sprite.iy, 0.2f);
						
					}
					else
						checkWin();
				}
				else if (!inTable(sprite, mClickSprite.x, mClickSprite.y))
				{
					Game.vibrate(200);
					sprite.moveTo(sprite.ix, sprite.iy, 0.2f);
				}
				else if (!canPlace(sprite, mClickSprite.x, mClickSprite.y))
				{
					Game.vibrate(200);
					sprite.moveTo(sprite.sx, sprite.sy, 0.2f);
				}
				else 
				{
					sprite.x = nx;
					sprite.y = ny;
					moveShip(sprite);
					checkWin();
				}
				doDraw = true;
			}
			break;
		case MotionEvent.ACTION_MOVE :
			if (mClickSprite != null)
			{
				// The grab offset saved on ACTION_DOWN keeps the ship at the same point under the
				// finger while it is dragged.
				mClickSprite.x = x - mClickPosition.mX;
				mClickSprite.y = y - mClickPosition.mY;
				BattleshipSprite sprite = (BattleshipSprite) mClickSprite;
				if (!canPlace(sprite, mClickSprite.x, mClickSprite.y))
				{
					// Clearing green and blue tints the ship red while its current spot is not a
					// legal placement.
					sprite.g = 0.f; sprite.b = 0.f;
				}
				else
				{
					sprite.g = 1.f; sprite.b = 1.f;
				}
				doDraw = true;
			}
			break;
		}
		return false;
	}
	
	private void moveShip(BattleshipSprite s)
	{
		if (inTable(s, s.sx, s.sy))
		{
			
		}
	}
	
	/**
	 * A placement is legal only when the rounded spot lies fully on the board and intersect finds
	 * no conflict.
	 */
	private boolean canPlace(BattleshipSprite s, float x, float y)
	{
		return inTable(s, x,y) &&
			  !intersect(s, x, y);	
	}
	
	/**
	 * Each other ship's rectangle is grown by one cell on every side. Rect.intersect needs a
	 * positive overlap, so shared edges don't count. With a 1x1 ship at (2,2), the grown rectangle
	 * is (1,1)-(4,4). A 1x1 candidate at (4,2) only touches it and passes, while one at (3,3)
	 * overlaps it and is rejected, so ships can't touch even at a corner.
	 */
	private boolean intersect(BattleshipSprite s, float x, float y)
	{
		x = (float) Math.floor(0.5f + x);
		y = (float) Math.floor(0.5f + y);
		Rect sr = new Rect((int)x, (int)y, (int)(x + s.w), (int)(y + s.h));
		for (BattleshipSprite s2 : mShips)
		{
			if (s2 == s) continue;
			Rect sr2 = new Rect((int)s2.x-1, (int)s2.y-1, (int)(s2.x + s2.w) + 1, (int)(s2.y + s2.h) + 1);
			if (sr.intersect(sr2))
					return true;
		}
		// Every clue cell, whether digit or isle, blocks placement.
		for (int j = 0; j < mRows; j++)
		{
			for (int i = 0; i < mCols; i++)
			{
				if (mInitMatrix[i][j] != -1) {
					Rect r2 = new Rect(i, j, i + 1, j + 1);
					if (sr.intersect(r2))
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Example: a ship with w = 3 at x = 2.4 rounds to x = 2, and 2 + 3 = 5 fits only if mCols is
	 * at least 5.
	 */
	private boolean inTable(BattleshipSprite s, float x, float y)
	{
		x = (float) Math.floor(x + 0.5f);
		y = (float) Math.floor(y + 0.5f);
		
		return ( x >= 0 && x + s.w <= mCols &&
				 y >= 0 && y + s.h <= mRows);
	}
	
	/**
	 * Each failed check returns early, so the code after the switch runs only when every check for
	 * the current type has passed.
	 */
	private void checkWin()
	{
		
		boolean win = true;
		for (int j = 0; j < mRows; j++)
		{
			for (int i = 0; i < mCols; i++)
			{
				mGameMatrix[i][j] = 0;
			}
		}
		
		for (BattleshipSprite sprite : mShips)
		{
			// Any ship left off the board ends the check, so the puzzle can't be solved until all
			// ships are placed.
			if (!inTable(sprite, sprite.x, sprite.y))
				return;
			for (float y = sprite.y; y < sprite.y + sprite.h; y += 1.f)
			{
				for (float x = sprite.x; x < sprite.x + sprite.w; x += 1.f)
				{
					mGameMatrix[(int)x][(int)y] = 1;
				}
			}
		}
		

		switch(mGameType)
		{
		// Each digit clue must equal the number of ship cells among its eight neighbours, counted
		// by calcCount.
		case MINESWEEP :
			for (int j = 0; j < mRows; j++)
			{
				for (int i = 0; i < mCols; i++)
				{
					if (mInitMatrix[i][j] != -1 && mInitMatrix[i][j] < 10)
					{
						int num = calcCount(i,j);
						
						if (num != mInitMatrix[i][j])
							return;
					}
				}
			}
			break;
		// For each row, the id of the first ship seen from the left must equal line_0 and from the
		// right line_2. For each column, the id seen from the top must equal line_1 and from the
		// bottom line_3. 0 means no ship is seen.
		case FIRSTTUBE :
			for (int j = 0; j < mRows; j++)
			{
				int firstId = 0;
				for (int i = 0; i < mCols; i++)
				{
					// Probing at +0.1 inside the cell finds the sprite that covers that cell.
					Sprite sprite = getSpriteMidByPos(i + 0.1f, j + 0.1f, null);
					if (sprite != null)
					{
						firstId = sprite.id; break;
					}
				}
				if (mCheckLines[0][j] != firstId) return;
				firstId = 0;
				for (int i = mCols - 1; i >= 0; i--)
				{
					Sprite sprite = getSpriteMidByPos(i + 0.1f, j + 0.1f, null);
					if (sprite != null)
					{
						firstId = sprite.id; break;
					}
				}
				if (mCheckLines[2][j] != firstId) return;
			}
			for (int i = 0; i < mCols; i++)
			{
				int firstId = 0;
				for (int j = 0; j < mRows; j++)
				{
					Sprite sprite = getSpriteMidByPos(i + 0.1f, j + 0.1f, null);
					if (sprite != null)
					{
						firstId = sprite.id; break;
					}
				}
				if (mCheckLines[1][i] != firstId) return;

				firstId = 0;
				for (int j = mRows - 1; j >= 0; j--)
				{
					Sprite sprite = getSpriteMidByPos(i + 0.1f, j + 0.1f, null);
					if (sprite != null)
					{
						firstId = sprite.id; break;
					}
				}
				if (mCheckLines[3][i] != firstId) return;
			}
			break;
		// line_0 gives the number of ship cells required in each row, and line_1 the number
		// required in each column.
		case NUM_TUBES :
			for (int j = 0; j < mRows; j++)
			{
				int cells = 0;
				for (int i = 0; i < mCols; i++)
				{
					Sprite sprite = getSpriteMidByPos(i + 0.1f, j + 0.1f, null);
					if (sprite != null)
					{
						cells++;
					}
				}
				if (mCheckLines[0][j] != cells) return;
			}
			for (int i = 0; i < mCols; i++)
			{
				int cells = 0;
				for (int j = 0; j < mRows; j++)
				{
					Sprite sprite = getSpriteMidByPos(i + 0.1f, j + 0.1f, null);
					if (sprite != null)
					{
						cells++;
					}
				}
				if (mCheckLines[1][i] != cells) return;

				
			}
			break;
		}
		
		if (win)
		{
			FieldLayout.play(FieldLayout.sndOuch);
			mParent.loadNextLevel();
		}
	}
	
	/**
	 * Scans the 3x3 block around (x, y) and counts the cells where a sprite is found. The centre
	 * is a clue cell, which no ship can cover, so in practice only the eight neighbours
	 * contribute.
	 */
	private int calcCount(int x, int y) { 
		int sum = 0; 
		for (int i = y - 1; i <= y + 1; i++)  
			for (int j = x - 1; j <= x + 1; j++)  
			{  
				Sprite sprite = getSpriteMidByPos(j + 0.1f, i + 0.1f, null);
				if (sprite != null)
					sum++; 
			} 
		return sum; 
	}  
	private float mSavedX;
	private float mSavedY;
	int prevX;
	int prevY;
	private long mClickTime;
	
	public void step(float elapsed) {
	
		super.step(elapsed);
	
	}

	public void relayout() {
	}

	public boolean load() {
		mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_11);
		mBackgroundTexture = mDataTexture;
		// The whole level draws from the data_11 texture, and the background uses a crop taken
		// from that texture.
		mBGCrop = new int[]{746, 272, 278, -241};
		if (super.load())
		{
			mShift = Float.parseFloat(p.getProperty("shift", "0"));
			mFixedShiftX = Float.parseFloat(p.getProperty("xshift", "0"));
			mFixedShiftY = Float.parseFloat(p.getProperty("yshift", "0"));
			mGameType = Integer.parseInt(p.getProperty("type", "0"));
			
			mBackSprite = getSpriteByName("bg");
			mBackSprite.setPosition(-mShift, - mShift);
			mBackSprite.setClickable(false);
			addSprite(mBackSprite);
			
			mRows = Integer.parseInt(p.getProperty("rows", "4"));
			mCols = Integer.parseInt(p.getProperty("cols", "4"));
			
			// lines
			Sprite hline = getSpriteByName("hline"); 
			Sprite vline = getSpriteByName("vline"); 
			// Grid lines are drawn only between cells, so a board with n rows gets n - 1
			// horizontal lines.
			for (int i = 1; i < mRows; i++)
				addSprite(hline.clone(0, 0.f, i, false));	
			for (int i = 1; i < mCols; i++)
				addSprite(vline.clone(0, i, 0.f, false));	
			// ships
			for (int i = 0; i < 4; i++)
			{
				// The templates are built from the sprites ship1 to ship4 and their "r" forms. A
				// ship's figure number N selects mShipSource[N - 1] and sets its length in cells.
				mShipSource[i] = new BattleshipSprite(getSpriteByName("ship" + (i+1)), getSpriteByName("ship" + (i+1) + "r"), this, 0.f, 0.f);
			}
			if (p.getProperty("out_ships") != null)
			{
				String[] figures = p.getProperty("out_ships").split(",");
				String[] rotates = p.getProperty("out_shipr").split(",");
				
				// Ships are laid out to the right of the board. A new row, two units lower, starts
				// when the figure number changes, when a third ship longer than 2 would be added,
				// or when a fourth ship longer than 1 would be added. For example, "4,3,3,2,2,2,1"
				// gives the rows [4], [3,3], [2,2,2] and [1]. The first figure always starts a
				// row, because prevnum begins at 0.
				float basex = mCols + 1;
				float basey = -1;
				int prevnum = 0;
				int inrow = 0;
				for (int i = 0; i < figures.length; i++)
				{
					byte fnum = Byte.parseByte(figures[i].trim());
					byte fdir = Byte.parseByte(rotates[i].trim());
					if ( prevnum != fnum || fnum > 2 && inrow >= 2 || fnum > 1 && inrow >= 3)
					{
						basey += 2.f;
						basex = mCols + 1 + (mCols > 6 ? 0.5f : 0.f);
						inrow = 0;
					}
					BattleshipSprite s = mShipSource[fnum-1].clone(fnum, basex, basey);
					mShips.add(s);
					addSprite(s);
					inrow++;
					// The next ship in the row starts right after this one, because a ship's
					// figure number equals its length in cells.
					basex += fnum;
					prevnum = fnum;
				}
			}
			
			// digits
			mDigits = getSpriteByName("digits"); mDigits.lightRender = true;
			mDigsea = getSpriteByName("digsea"); mDigsea.lightRender = true;
			mIsles = getSpriteByName("isles"); mIsles.lightRender = true;
			
			mInitMatrix = new byte[mCols][mRows]; 			
			mFinishMatrix = new byte[mCols][mRows]; 			
			mGameMatrix = new byte[mCols][mRows]; 			
			for (int j = 0; j < mRows; j++)
			{
				// Each help_j and ship_j property must list at least mCols comma-separated values.
				String[] initd = p.getProperty("help_" + j).split(",");
				String[] shipd = p.getProperty("ship_" + j).split(",");
				for (int i = 0; i < mCols; i++)
				{
					if ("*".equals(initd[i]))
						mInitMatrix[i][j] = -1;
					else
						mInitMatrix[i][j] = Byte.parseByte(initd[i].trim());
					
					mGameMatrix[i][j] = mInitMatrix[i][j];
					mFinishMatrix[i][j] = Byte.parseByte(shipd[i].trim());
					
				}
			}
			// seas and isles
			for (int j = 0; j < mRows; j++)
			{
				for (int i = 0; i < mCols; i++)
				{
					if (mInitMatrix[i][j] != -1) {
						Sprite s;
						if (mInitMatrix[i][j] < 10)
						{
							// Digit clues use digsea frames 0 to 9. An isle value v uses isles
							// frame v - 10.
							s = mDigsea.clone(0, i + 0.3f , j);
							s.setFrame( mInitMatrix[i][j] );
						}
						else
						{
							s = mIsles.clone(0, i, j);
							s.setFrame( mInitMatrix[i][j] - 10);
						}
						s.setClickable(false);
                        addSprite(s);
                    }
				}
			}
			
			switch(mGameType)
			{
			case MINESWEEP:
				//do nothing;
				break;
			case FIRSTTUBE:
				// The line_0 to line_3 clues are drawn on the left, top, right and bottom sides of
				// the board, in that order. A clue of 0 is not drawn.
				mCheckLines = new int[4][mCols > mRows ? mCols : mRows];
				for (int i = 0; i < 4; i++)
				{
					String[] initd = p.getProperty("line_" + i).split(",");
					for (int j = 0; j < mCheckLines[0].length; j++)
						mCheckLines[i][j] = Integer.parseInt(initd[j].trim());
				}
				for (int j = 0; j < mRows; j++)
				{
					if (mCheckLines[0][j] > 0) {
						Sprite s = mDigits.clone(0, -mShift + 0.2f, j + 0.5f - mDigits.h/2.f);
						s.setFrame( mCheckLines[0][j] );
                        addSprite(s);
                    }
				}
				for (int j = 0; j < mRows; j++)
				{
					if (mCheckLines[2][j] > 0) {
						Sprite s = mDigits.clone(0, mCols + mShift/2.f + 0.1f, j + 0.5f - mDigits.h/2.f);
						s.setFrame( mCheckLines[2][j] );
                        addSprite(s);
                    }
				}
				for (int i = 0; i < mCols; i++)
				{
					if (mCheckLines[1][i] > 0) {
						Sprite s = mDigits.clone(0, i + 0.35f, -mShift - (mDigits.h < 1.f ? 0.f : 0.1f) );
						s.setFrame( mCheckLines[1][i] );
                        addSprite(s);
                    }
				}
				for (int i = 0; i < mCols; i++)
				{
					if (mCheckLines[3][i] > 0) {
						Sprite s = mDigits.clone(0, i + 0.35f, mRows + mShift/2.f - (mDigits.h < 1.f ? 0.08f : 0.12f) );
						s.setFrame( mCheckLines[3][i] );
                        addSprite(s);
                    }
				}
				break;
			case NUM_TUBES :
				mCheckLines = new int[2][mCols > mRows ? mCols : mRows];
				for (int i = 0; i < 2; i++)
				{
					String[] initd = p.getProperty("line_" + i).split(",");
					for (int j = 0; j < mCheckLines[0].length; j++)
						mCheckLines[i][j] = Integer.parseInt(initd[j].trim());
				}
				for (int j = 0; j < mRows; j++)
				{
					if (mCheckLines[0][j] > 0) {
						Sprite s = mDigits.clone(0, -mShift + 0.2f, j + 0.5f - mDigits.h/2.f);
						s.setFrame( mCheckLines[0][j] );
                        addSprite(s);
                    }
				}
				for (int i = 0; i < mCols; i++)
				{
					if (mCheckLines[1][i] > 0) {
						Sprite s = mDigits.clone(0, i + 0.35f, -mShift - (mDigits.h < 1.f ? 0.f : 0.1f) );
						s.setFrame( mCheckLines[1][i] );
                        addSprite(s);
                    }
				}
				break;
			}
			
		}
		
		// The view extends past the board so that the side area with the ships stays on screen.
		viewLeft = -4.f;
		viewPreferLeft = -4.f;
		
		viewTop = -5.f;
		viewPreferTop = -5.f;
		
		viewRight = w + 10;
		viewBottom = h + 2;
		SCALE_MODE = 0;
		mFixedScale = 0.9f;
		mParent.SetScaleMode(ScaleMode.FixedScreen);
		return true;
	}

	@Override
	public void reloadTextures() {
        mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_11);
		mBackgroundTexture = mDataTexture;		
	}

	@Override
	public void release() {
        Game.Instance.mGLSurfaceView.getTextureEngine().deleteTexture(mDataTexture);
		mBackgroundTexture = null;
	}
	
	BattleshipSprite mShipSource[] = new BattleshipSprite[8];
	ArrayList<BattleshipSprite> mShips = new ArrayList<BattleshipSprite>();
	@Override
	public void reset() {
		// Moves ships back to their home coordinates without undoing their rotation.
		for (BattleshipSprite sprite : mShips)
		{
			sprite.x = sprite.ix;
			sprite.y = sprite.iy;
		}
	}

	class BattleshipSprite extends Sprite  {
		/**
		 * (ix, iy) is the ship's home spot in the side area, and (sx, sy) is its position when the
		 * current drag began.
		 */
		float ix;
		float iy;
		float sx;
		float sy;
		
		Sprite sHor;
		Sprite sVer;
		public BattleshipSprite(Sprite sHor, Sprite sVer, BaseLevel level, float x, float y) {
			super(sHor.crop, sHor.name, sHor.rows, sHor.cols, sHor.w, sHor.h, sHor.id, level);
			lightRender = sHor.lightRender;
			this.x = x;
			this.y = y;
			ix = x;
			iy = y;
			sx = x;
			sy = y;
			this.sHor = sHor;
			this.sVer = sVer;
		}
		
		public void draw(GL10 gl)
		{
			super.draw(gl);
		}

		@Override
		public BattleshipSprite clone(int index, float x,
				float y) {
			// The index argument is ignored. Every clone is built from the horizontal and vertical
			// templates, so it starts with the horizontal size.
			return new BattleshipSprite(sHor, sVer, owner, x, y);
		}
		
		public void rotate()
		{
			// Switches between the horizontal and vertical crop and size. Turning a ship vertical
			// moves its home spot up by 2 for length 4 and by 1 for length 3, and turning it back
			// horizontal moves it down by the same amount. While the ship sits right of the board,
			// its y follows that home spot.
			if ( w > h)
			{
				crop = sVer.crop;
				frame_crops[0] = crop;
				w = sVer.w;
				h = sVer.h;
				if (h == 4.f)
					iy -= 2.f;
				else if (h == 3.f)
					iy -= 1.f;
				if (x > BattleshipPuzzle.this.mCols )
					y = iy;
			}
			else
			{
				crop = sHor.crop;
				frame_crops[0] = crop;
				w = sHor.w;
				h = sHor.h;
				if (w == 4.f)
					iy += 2.f;
				else if (w == 3.f)
					iy += 1.f;
				if (x > BattleshipPuzzle.this.mCols )
					y = iy;
			}
			BattleshipPuzzle.this.doDraw = true;
		}
		
		public void savedPos(float x, float y)
		{
			sx = x;
			sy = y;
		}
	}
}

/*
 * Runs a coin-taking Nim puzzle. The player and a computer opponent take turns removing coins from
 * one row of a grid, and whoever takes the last coin wins. load builds the grid from level
 * properties. mGameMatrix, mSpriteMatrix and the per-row counts in mGameBits are shared state that
 * must stay in step. onTouchEvent lets the player mark coins in one row and confirm with the hand
 * button, which calls nextTurn; nextTurn removes the marked coins, recounts the rows and, on the
 * computer's turn, picks a move from the nim-sum. step runs the error flash, the computer's
 * one-second delay before its move takes effect, and the reset after a computer win.
 */
package com.obnevo.worldpuzzlefull.levels;

import android.view.MotionEvent;

import com.obnevo.worldpuzzlefull.FieldLayout;
import com.obnevo.worldpuzzlefull.G;
import com.obnevo.worldpuzzlefull.Game;
import com.obnevo.worldpuzzlefull.R;
import com.obnevo.worldpuzzlefull.ScaleMode;
import com.obnevo.worldpuzzlefull.util.BitArray;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

public class CoinsNimGame extends BaseLevel {
	
	public CoinsNimGame(int id, int seed, FieldLayout aLayout, Properties prop) {
		super(id, seed, 18, aLayout, prop);
	}

	/**
	 * Indexed [column][row] and null where the level line held no coin; entries stay after a coin
	 * is removed so reset can bring it back.
	 */
	CoinSprite[][] mSpriteMatrix;
	private int mRows;
	private int mCols;
	/**
	 * Cell states, indexed [column][row]: 0 is no coin or already removed, 1 is a coin in play, 2
	 * is a coin marked for removal this turn.
	 */
	byte mGameMatrix[][];
	/**
	 * One entry per row; numInRow reads its bits[0] as that row's coin count, and nextTurn XORs
	 * the entries to get the nim-sum.
	 */
	BitArray[] mGameBits;
	private float mShiftX;
	private float mShiftY;
	int mTurnedPos = 0;
	private boolean mPlayerTurn = true;
	Sprite mPrevSprite;
    private Sprite mGotButton;
    /**
     * Coins the computer chose; step starts their animation once, then clears this.
     */
    private CoinSprite[] mRotateCoins;
	private Comparator<? super int[]> mRowsComparator = new RowsComparator();

	/**
	 * Seconds left on the red flash of a coin clicked outside the selected row; step fades it back
	 * to white.
	 */
	float errSpriteCooldown;
	Sprite mErrSprite;
	private float doResetWait;
	private boolean cpuWin;
	/**
	 * Delay after the computer marks its coins; when it runs out, step either applies the move
	 * through nextTurn or, after a computer win, starts doResetWait.
	 */
	private float doCPURotateWait;
	Sprite mBackSprite;

	private void reposition() {
	}
	
	@Override
	public void draw(GL10 gl) {
		if(mDataTexture != null) {
			G.bindTexture(mDataTexture, gl, GL10.GL_LINEAR);
			gl.glColor4f(1, 1, 1, 1);
		}
		super.draw(gl);

	}
	
	@Override
	public boolean onTouchEvent(int act, float mx, float my, float rawx, float rawy, int pointers) {

		// While the computer is moving, the player cannot mark coins.
		if(!mPlayerTurn) {
			return super.onTouchEvent(act, mx, my, rawx, rawy, pointers);
		}
		
		// Finds the row that already holds marked coins, or -1 if none; the player may only mark
		// coins within that row.
		int cRow = -1;
		for(int y=0; y<mRows; y++)
			for(int x=0; x<mCols; x++)
				if(mGameMatrix[x][y] == 2) { cRow = y; break; }

		switch (act) {
		case MotionEvent.ACTION_DOWN:
			Sprite s = getSpriteByPos(mx, my);
			// The confirm button is dimmed while nothing is marked.
			mGotButton.a = (cRow==-1)?0.2f:1;
			if(s == mGotButton) {
				mGotButton.setFrame(1);
			} else
			if(s != null && s instanceof CoinSprite) {
				CoinSprite clickSprite = (CoinSprite) s;
				// The coin id is built in load as x + y*100, so id 203 decodes to row 2, column 3.
				int ny = clickSprite.id / 100;
				int nx = clickSprite.id - ny*100;
				boolean mayTurn = (ny == cRow) || (cRow == -1);
				if(!mayTurn) {
						// Restores the previously flashed coin before flashing the new one, so
						// only one coin is red at a time.
						if(mErrSprite != null) {
							mErrSprite.color(1, 1, 1, 1);
						}
						mErrSprite = clickSprite; 
						mErrSprite.color(1, 0, 0, 1);
						errSpriteCooldown = 1.0f;
				} else {
					// Clicking toggles a coin between in play and marked, with opposite
					// animations.
					if(mGameMatrix[nx][ny] == 1) {
						mGameMatrix[nx][ny] = 2;
						clickSprite.animate(0, 10, 0.03f);
						clickSprite.turn(2);
					} else {
						mGameMatrix[nx][ny] = 1;
						clickSprite.animate(10, 0, 0.03f);
						clickSprite.turn(1);
					}
					mPrevSprite = clickSprite;
				}
				doDraw = true;
			} else {
				return false;
			}
			return true;
			
		case MotionEvent.ACTION_MOVE:
			
			break;
			
		case MotionEvent.ACTION_UP:
			mGotButton.a = (cRow==-1)?0.2f:1;
			mGotButton.setFrame(0);
			// The turn only ends when the finger is released over the button and at least one coin
			// is marked.
			if(cRow != -1) {
				s = getSpriteByPos(mx, my);
				if(s == mGotButton) {
					nextTurn();
					return true;
				}
			}
			break;
			
		default:
			break;
		}
		
		return false;
	}

	/**
	 * Hands the turn to the other side and applies the marked removals. On the computer's turn it
	 * also marks the computer's coins; those are removed when step calls this again after the
	 * delay.
	 */
	private void nextTurn() {
		mPlayerTurn = !mPlayerTurn;
		// Marked coins leave the scene and become empty cells.
		for(int y=0; y<mRows; y++)
			for(int x=0; x<mCols; x++)
				if(mGameMatrix[x][y] == 2) {
					mSpriteMatrix[x][y].setFrame(0);
					removeSprite(mSpriteMatrix[x][y]);
					mGameMatrix[x][y] = 0;
				}
		// Rebuilds the row counts from the matrix, so they always match the grid before any
		// decision.
		for(int y=0; y<mRows; y++) {
			int count = 0;
			for(int x=0; x<mCols; x++) {
				count += (mGameMatrix[x][y] != 0) ? 1 : 0;
			}
			mGameBits[y].setBulk(0, count);
		}
		mGotButton.a = 0.2f;
		doDraw = true;
		
		if(!mPlayerTurn) {
			int rowsLeft = 0;
			int oneLeft = -1;
			for(int y=0; y<mRows; y++) {
				if(numInRow(y) > 0) {
					rowsLeft++;
					oneLeft = y;
				}
			}
			// No coins remain after the player's removal, so the player took the last coin and the
			// level advances.
			if(rowsLeft == 0) {
				FieldLayout.play(FieldLayout.sndOuch);
				mParent.loadNextLevel();
				
				return;
			} else {
				if(rowsLeft == 1) {
					// only one row left: the computer takes all remaining coins and wins
					int left = numInRow(oneLeft);
					// Marks coins from the rightmost column leftward, filling the array from its
					// end.
					mRotateCoins = new CoinSprite[left];
					for(int x=mCols-1;x>=0; x--) {
						if(mGameMatrix[x][oneLeft]!=0) {
							mRotateCoins[--left] = mSpriteMatrix[x][oneLeft];
							mGameMatrix[x][oneLeft] = 2;
						}
						if(left==0) break;
					}
					cpuWin = true;
					doCPURotateWait = 1.0f;
					return;	
				}
				// nim-sum of all row counts
				BitArray barr = mGameBits[0].copy();
				for(int i=1;i<mRows;i++) {
					barr.xor(mGameBits[i]);
				}
				// A zero nim-sum means every move leaves a nonzero one.
				boolean isPosSafe = barr.bits[0] == 0;
				if(isPosSafe) {
					// no winning move: take a random number of coins from a random row with more than one coin
					int rndCount = 0;
					int[][] lrows = new int[mRows][2];
					rowsLeft = 0;
					for(int y=0; y<mRows; y++) {
						lrows[y][0] = y;
						lrows[y][1] = numInRow(y);						
						if(lrows[y][1] > 1)
							rowsLeft++;
					}
					
					// Sorting by count, largest first, puts the rows holding more than one coin at
					// the front, so the random index stays among them.
					Arrays.sort(lrows, mRowsComparator);
					int rndRow = (int) (Math.random()*rowsLeft);
					int realRow = lrows[rndRow][0];
					// Takes between 1 and count-1 coins so the row is never emptied; with 4 coins,
					// Math.random()*3 truncates to 0..2, giving 1..3.
					rndCount = (int) (Math.random()*(lrows[rndRow][1]-1))+1;
					mRotateCoins = new CoinSprite[rndCount];
					for(int x=mCols-1;x>=0; x--) {
						if(mGameMatrix[x][realRow]!=0) {
							mRotateCoins[--rndCount] = mSpriteMatrix[x][realRow];
							mGameMatrix[x][realRow] = 2;
						}
						if(rndCount==0) break;
					}
					doCPURotateWait = 1.0f;
				} else {
					// pick a row having the highest set bit of the nim-sum and reduce it to make the nim-sum zero
					int hbit = -1;
					// Finds the highest set bit of the nim-sum; the row chosen next has that bit
					// set, so XORing it with the nim-sum lowers its count.
					for(int i = 8; i>= 0; i--) {
						if(barr.get(i)) {
							hbit = i;
							break;
						}
					}
					int row = -1;
					for(int i=0;i<mRows;i++) {
						if(mGameBits[i].get(hbit)) {
							row = i;
							break;
						}
					}
					int was = mGameBits[row].bits[0];
					if(row >= 0) {
						for(int i=8;i>=0; i--) {
							if(barr.get(i)) {
								mGameBits[row].flip(i);
							}
						}
					}
					// Example with rows 3, 4 and 5: the nim-sum is 2, row 0 (binary 011) has bit 1
					// set and becomes 001, so 2 coins are taken and the new nim-sum 1^4^5 is 0.
					int numRemove = was - mGameBits[row].bits[0];
					mRotateCoins = new CoinSprite[numRemove];
					for(int x=mCols-1;x>=0; x--) {
						if(mGameMatrix[x][row]!=0) {
							mRotateCoins[--numRemove] = mSpriteMatrix[x][row];
							mGameMatrix[x][row] = 2;
						}
						if(numRemove == 0) break;
					}
					doCPURotateWait = 1.0f;
				}
			}
		}
	}
	
	/**
	 * Returns the count stored in the row's BitArray, which is current only after load or nextTurn
	 * has rebuilt it.
	 */
	int numInRow(int row) {
		return mGameBits[row].bits[0];
	}
	
	
	/**
	 * Orders {row, count} pairs by descending count.
	 */
	private class RowsComparator implements Comparator<int[]> {

		@Override
		public int compare(int[] a, int[] b) {
			return b[1] - a[1];
		}
		
	}
	

	@Override
	public void step(float elapsed) {
		if(errSpriteCooldown > 0) {
			errSpriteCooldown -= elapsed;
			if(errSpriteCooldown <= 1) {
				// The green and blue channels rise from 0 to 1 as the cooldown drops from 1 to 0,
				// fading the coin from red to white.
				mErrSprite.color(1, 1-errSpriteCooldown, 1-errSpriteCooldown, 1);
			}
			if(errSpriteCooldown <= 0) {
				mErrSprite.color(1, 1, 1, 1);
			}
			doDraw = true;
		}
		if(doCPURotateWait>0) {
			doCPURotateWait-=elapsed;
			// Starts the chosen coins' animation only on the first step of the wait.
			if(mRotateCoins!=null) {
				for(CoinSprite s:mRotateCoins) {
					s.animate(0, 10, 0.05f);
				}
				mRotateCoins = null;
			}
			if(doCPURotateWait<=0) {
				if(!cpuWin)
					nextTurn();
				else {
					FieldLayout.play(FieldLayout.sndEvilLaff);
					doResetWait = 2;
				}
			}
		}
		if(doResetWait>0) {
			doResetWait-=elapsed;
			if(doResetWait<=0) {
				reset();
			}
		}
		super.step(elapsed);
	}
	
	@Override
	public void reloadTextures() {
		if(Game.hasLowres) {
			mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_2low);
		} else {
			mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_2);
		}
		mBackgroundTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.coin_bg);
	}

	@Override
	public void release() {
		Game.Instance.mGLSurfaceView.getTextureEngine().deleteTexture(mDataTexture);
		Game.Instance.mGLSurfaceView.getTextureEngine().deleteTexture(mBackgroundTexture);
	}
	
	@Override
	public boolean load() {
		if(Game.hasLowres) {
			renderLow = true;
			mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_2low);
		} else {
			mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_2);
		}
		mBackgroundTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.coin_bg);
		mBGCrop = new int[]{0, 256, 256, -256};
		if(! super.load()) {

		} else {
			Sprite ltcorn = getSpriteByName("ltcorn");
			Sprite lbcorn = getSpriteByName("lbcorn");
			Sprite rbcorn = getSpriteByName("rbcorn");
			Sprite rtcorn = getSpriteByName("rtcorn");
			ltcorn.lightRender = true;
			ltcorn.setClickable(false);
			lbcorn.lightRender = true;
			lbcorn.setClickable(false);
			rbcorn.lightRender = true;
			rbcorn.setClickable(false);
			rtcorn.lightRender = true;
			rtcorn.setClickable(false);
			
			ltcorn.setPosition(-1, 0);
			lbcorn.setPosition(-1, 8.5f);
			rbcorn.setPosition(11, 8.5f);
			rtcorn.setPosition(11, 0);
			
			addSprite(ltcorn);
			addSprite(lbcorn);
			addSprite(rbcorn);
			addSprite(rtcorn);
			
			mBackSprite = getSpriteByName("bg");
			addSprite(mBackSprite);
			mBackSprite.setClickable(false);
			mBackSprite.setBounds(0, 0, w, h);

			mGotButton = getSpriteByName("handicon");
			mGotButton.a = 0.2f;
			mGotButton.x = 6.5f;
			mGotButton.y = 4;
			addSprite(mGotButton);
			
			// Grid size and pixel offset come from level properties, defaulting to 4 by 4 with no
			// shift.
			mRows = Integer.parseInt(p.getProperty("rows", "4"));
			mCols = Integer.parseInt(p.getProperty("cols", "4"));
			mShiftX = Float.parseFloat(p.getProperty("shiftx", "0"));
			mShiftY = Float.parseFloat(p.getProperty("shifty", "0"));
			
			Sprite s = getSpriteByName("coins");
			mGameMatrix = new byte[mCols][mRows];
			
			mSpriteMatrix = new CoinSprite[mCols][mRows];
			
			for(int y=0; y<mRows; y++) {
				// Each line_<row> property is a comma-separated list of cell states, one per
				// column; a 1 creates a coin sprite at its grid cell.
				String line = p.getProperty("line_"+y);
				String[] lineData = line.split(",");
				
				for(int x=0; x<mCols; x++) {
					
					mGameMatrix[x][y] = Byte.parseByte(lineData[x]);
					if(mGameMatrix[x][y] == 1) {
						mSpriteMatrix[x][y] = new CoinSprite(s, this, x+y*100, x * s.w + mShiftX, y * s.h + mShiftY);
						addSprite(mSpriteMatrix[x][y]);
					}
				}
			}
		}
		
		// Builds the initial row counts that the computer's first nim-sum reads.
		mGameBits = new BitArray[mRows];
		for(int y=0; y<mRows; y++) {
			mGameBits[y] = new BitArray(8);
			int count = 0;
			for(int x=0; x<mCols; x++) {
				count += (mGameMatrix[x][y] != 0) ? 1 : 0;
			}
			mGameBits[y].setBulk(0, count);
		}

		viewLeft = -5;
		viewPreferLeft = -5;
		SCALE_MODE = 0;
		mParent.SetScaleMode(ScaleMode.FixedScreen);
		
		return true;
	}

	@Override
	public void relayout() {
		if(mSpriteMatrix != null) {
			if(mPrevSprite == null)
				reposition();
			else
				reposition();
		}		
	}
	
	@Override
	public void reset() {
		// Puts every coin that was created at load back into play and clears the turn and timer
		// state; mGameBits is not touched here because nextTurn rebuilds it before reading.
		for(int y=0; y<mRows; y++) {
			for(int x=0; x<mCols; x++) {
				if(mSpriteMatrix[x][y] != null) {
					mSpriteMatrix[x][y].turn(0);
					mSpriteMatrix[x][y].setFrame(0);
					mGameMatrix[x][y] = 1;
					if(mSpriteMatrix[x][y].cacheIdx == 0)
						addSprite(mSpriteMatrix[x][y]);
				} else {
					mGameMatrix[x][y] = 0;
				}
			}
		}
		mPlayerTurn = true;
		mTurnedPos = 0;
		mPrevSprite = null;
		cpuWin=false;
		doResetWait = 0;
		doCPURotateWait = 0;
		doDraw = true;
	}
	

	/**
	 * A coin sprite that copies crop, name, frame layout and size from the "coins" template and
	 * sits at its own grid position.
	 */
	class CoinSprite extends Sprite {
		int numTurned = -1;
		public CoinSprite(Sprite template, BaseLevel level, int id, float nx, float ny) {
			super(template.crop, template.name, template.rows, template.cols, template.w, template.h, id, level);
			x = nx;
			y = ny;
		}
		@Override
		public void draw(GL10 gl) {
			
			super.draw(gl);
		}
		public void turn(int num) {
			numTurned = num;
		}
	}
}

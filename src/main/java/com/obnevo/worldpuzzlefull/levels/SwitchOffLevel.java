/*
 * Runs a grid puzzle in which tapping a cell advances the color of that cell and a pattern of
 * neighbouring cells, and the level ends once every cell shows color 0. load reads the grid size,
 * the color count, the neighbour pattern and the start colors from the level properties, and
 * builds one sprite per cell per color; resetPuzzle then picks the visible sprite for each cell. A
 * release fills mSpriteChangeTo with replacement sprites, draw fades them in over fadeInitTime
 * seconds, and step swaps them into mSprite and the sprite list before checking for a win. Taps
 * are ignored while a fade is pending.
 */
package com.obnevo.worldpuzzlefull.levels;

import android.view.MotionEvent;

import com.obnevo.worldpuzzlefull.FieldLayout;
import com.obnevo.worldpuzzlefull.G;
import com.obnevo.worldpuzzlefull.Game;
import com.obnevo.worldpuzzlefull.R;
import com.obnevo.worldpuzzlefull.ScaleMode;
import com.obnevo.worldpuzzlefull.util.ISpriteTouch;

import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

public class SwitchOffLevel extends BaseLevel implements ISpriteTouch {
    int dataImage;
	/**
	 * Visible sprite per cell, indexed [col][row]; each entry is one of the sprites held in
	 * mSourceGrid.
	 */
	LightSprite [][] mSprite;
	/**
	 * Non-null only while a fade runs; holds the incoming sprite for each changing cell and null
	 * for every other cell.
	 */
	LightSprite [][] mSpriteChangeTo;
	/**
	 * Indexed [color][row * cols + col], so cell (2,1) on a 3-wide grid is slot 5.
	 */
	LightSprite [][] mSourceGrid;
	Sprite mSource;

	int rows = 3;
	int cols = 3;
	int colors = 2;
	private byte[][] mInitMatrix;
	int cross_type = 0;
	int[][] mGrid;
	int[][][] mRelations;

	float fadeTime;
	private float fadeInitTime = .16f;

	private boolean initHiRes;
	
	public SwitchOffLevel(int id, int seed, FieldLayout layout, Properties p)
    {
		super(id, seed, 19, layout, p);
    }
	
	@Override
	public void draw(GL10 gl) {
	
        if (mSprite != null && mSprite[0][0] != null && load) {
			G.bindTexture(mDataTexture, gl, GL10.GL_LINEAR);
			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

			for (int y = 0; y < rows; y++)
				for (int x = 0; x < cols; x++) {
					mSprite[x][y].draw(gl);
				}
            super.draw(gl);
            if (mSpriteChangeTo != null) {
				for (int x = 0; x < cols; x++)
					for (int y = 0; y < rows; y++) {
						if (mSpriteChangeTo[x][y] != null) {
							// Alpha rises from 0 to 1 as fadeTime counts down, e.g. 0.08 s left of
							// 0.16 gives 0.5.
							mSpriteChangeTo[x][y].a = 1.0f - fadeTime / fadeInitTime;
							mSpriteChangeTo[x][y].lightRender = false; 
					    	mSpriteChangeTo[x][y].draw(gl);
					    	// Light rendering is off during the fade draw, then restored for every
					    	// color except 0.
					    	mSpriteChangeTo[x][y].lightRender = mSpriteChangeTo[x][y].color != 0;
						}
					}
            }
        }
    }


	public void step(float elapsed)
    {
		if (fadeTime > 0)
		{
			fadeTime -= elapsed;
			// When the fade ends, the incoming sprites replace the old ones, and the win check
			// sees the new colors.
			if (fadeTime <= 0)
			{
				for (int x = 0; x < cols; x++)
					for (int y = 0; y < rows; y++)
					{
						if (mSpriteChangeTo[x][y] != null) {
							removeSprite(mSprite[x][y]);
							addSprite(mSpriteChangeTo[x][y]);
							mSprite[x][y] = mSpriteChangeTo[x][y];
						}
					}
				// Cleared before winCheck so that new taps are accepted again.
				mSpriteChangeTo = null;
				winCheck();
			}
			doDraw = true;
		}
		
		super.step(elapsed);
    }

	private void winCheck() {
		boolean win = true;
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < cols; x++) {
				// A cell matches only if it shows the color-0 sprite for its position.
				if (mSprite[x][y] != mSourceGrid[0][y * cols + x]) {
					win = false;
					break;
				}
			}
		}
		
		if (win)
			mParent.loadNextLevel();
	}

	public boolean load() {
		if (super.load()) {
			mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_19);
			mBackgroundTexture = mDataTexture;

			mBGCrop = new int[] {
					0, 1024, 512, -512
			};
			
			//Data File
		    cols = Integer.parseInt(p.getProperty("cols"));
			rows = Integer.parseInt(p.getProperty("rows"));
			colors = Integer.parseInt(p.getProperty("colors"));
			
			if (p.containsKey("type"))
				cross_type = Integer.parseInt(p.getProperty("type"));
			
			mSourceGrid = new LightSprite[colors][rows * cols];
			mSprite = new LightSprite[cols][rows];
			mGrid = new int[cols][rows];
			
			mSource = getSpriteByName("lights");
			mSource.lightRender = true;
			mInitMatrix = new byte[cols][rows]; 
			
			for (int y = 0; y < rows; y++)
			{
				// Each init_<row> property is a comma list with at least cols entries; each value
				// is later used as a color index, so it must lie in 0..colors-1.
				String[] init_data = p.getProperty("init_" + y).split(",");
				for (int x = 0; x < cols; x++) {
					mInitMatrix[x][y] = Byte.parseByte(init_data[x].trim());
					
				}
			}
			
			for (int i = 0; i < colors; i++)
				for (int x = 0; x < cols; x++)
					for (int y = 0; y < rows; y++)
					{
						// Frame and color share the index i, so frame i draws color i.
						mSourceGrid[i][y * cols + x] = new LightSprite(mSource, 0, this);
						mSourceGrid[i][y * cols + x].x = x * mSource.w;
						mSourceGrid[i][y * cols + x].y = y * mSource.h;
						mSourceGrid[i][y * cols + x].col = x;
						mSourceGrid[i][y * cols + x].row = y;
						mSourceGrid[i][y * cols + x].color = i;
						mSourceGrid[i][y * cols + x].setFrame(i);
						mSourceGrid[i][y * cols + x].setTouchListener(this);
						if (i > 0)
							mSourceGrid[i][y * cols + x].lightRender = true;
					}
			
			resetPuzzle();
		}
		
		// The view extends 4 units past each edge of the level.
		viewLeft = -4;
		viewPreferLeft = -4;
		viewTop = -4;
		viewPreferTop = -4;
		viewRight = w + 4;
		viewBottom = h + 4;
		mFixedScale = .95f;
		bg_scale = 0.5f;

		SCALE_MODE = 0;
		mParent.SetScaleMode(ScaleMode.FixedScreen);
		
    	return true;
	}

	public void reset() {
		resetPuzzle();
		
	}
	
	public void reloadTextures() {
		mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_19);
		mBackgroundTexture = mDataTexture;
	}
	
	public void release() {
		Game.Instance.mGLSurfaceView.getTextureEngine().deleteTexture(mDataTexture);
	}

	private void resetPuzzle() {
		// All sprites, for every color, are removed first, so that only one sprite per cell stays
		// after the loop below.
		for (int i = 0; i < colors; i++)
			for (int k = 0; k < rows * cols; k++) {
				removeSprite(mSourceGrid[i][k]);
			}
		
		for (int y = 0; y < rows; y++)
			for (int x = 0; x < cols; x++) {
				mSprite[x][y] = mSourceGrid[mInitMatrix[x][y]][y * cols + x];
			}
		
		for (int y = 0; y < rows; y++)
			for (int x = 0; x < cols; x++) {
        		addSprite(mSprite[x][y]);
			}
	}
	@Override
	public boolean onTouchEvent(int action, float rx, float ry,
			float cx, float cy, int pid, Sprite sprite) {
		if (action == MotionEvent.ACTION_DOWN)  {
			return true;
		}
		if (action == MotionEvent.ACTION_UP) {
			// A fade is still pending, so this tap is ignored.
			if (mSpriteChangeTo != null)
				return false;			
			
			LightSprite ns = (LightSprite) sprite;
			
			int nx = ns.col;
			int ny = ns.row;
			mSpriteChangeTo = new LightSprite[cols][rows];
			
			LightSprite[] aroundSprites = getChangeSprites(nx, ny);
			
			for (LightSprite n: aroundSprites) {
				if (n != null) {
					// Colors wrap around, e.g. with colors = 3, color 2 becomes 0.
					int ncolor = mSprite[n.col][n.row].color + 1;
					if (ncolor >= colors)
						ncolor = 0;
					mSpriteChangeTo[n.col][n.row] = mSourceGrid[ncolor][n.col + n.row * cols];
				}
			}
			
			fadeTime = fadeInitTime;
		}
		return false;
	}

	private LightSprite[] getChangeSprites(int nx, int ny) {
		// Five slots cover the tapped cell plus up to four neighbours; slots not filled stay null,
		// which the caller skips.
		LightSprite[] ret = new LightSprite[5];
		int id = 0;
		if (mRelations != null) {
			// When mRelations is set, it lists {col,row} pairs for each cell and takes the place
			// of the built-in patterns.
			int[][] relations = mRelations[ny * cols + nx];
			for (int[] crds: relations) {
				if (crds != null)
					ret[id++] = mSprite[crds[0]][crds[1]];
			}
		}
		else {
			ret[id++] = mSprite[nx][ny];
			// Type 0 adds the orthogonal neighbours; at corner (0,0) only (1,0) and (0,1) exist,
			// so three slots are filled.
			if (cross_type == 0) {
				if (nx > 0)
					ret[id++] = mSprite[nx - 1][ny];
				
				if (nx < cols - 1)
					ret[id++] = mSprite[nx + 1][ny];
				
				if (ny > 0)
					ret[id++] = mSprite[nx][ny - 1];
				
				if (ny < rows - 1) 
					ret[id++] = mSprite[nx][ny + 1];
			}
			else if (cross_type == 1) {
				if (nx > 0 && ny > 0)
					ret[id++] = mSprite[nx - 1][ny - 1];
				
				if (nx < cols - 1 && ny < rows - 1) 
					ret[id++] = mSprite[nx + 1][ny + 1];
				
				if (ny > 0 && nx < cols - 1)
					ret[id++] = mSprite[nx + 1][ny - 1];
				
				if (nx > 0 && ny < rows - 1) 
					ret[id++] = mSprite[nx - 1][ny + 1];
			}
		}
		return ret;
	}

    class LightSprite extends Sprite {
        int color;
		int col;
		int row;
		
		public LightSprite(Sprite sprite, int id, BaseLevel level) {
            // Copies the crop, name, frame layout and size from the template sprite.
            super(sprite.crop, sprite.name, sprite.rows, sprite.cols, sprite.w, sprite.h, id, level);
        }
    }
}

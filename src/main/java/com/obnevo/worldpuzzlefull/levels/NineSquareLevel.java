/*
 * Runs a colour-cycling tile puzzle on a cols×rows grid, where each cell shows one of three colour
 * variants of a picture tile. load reads the grid size, the source tiles and the optional "rl:"
 * relation keys, then builds every variant with initSourceGrid and scrambles the grid with
 * mixPuzzle. A tap collects a set of cells through getChangeSprites and stages each cell's next
 * colour in mSpriteChangeTo. draw fades that staged set in while fadeTime runs down. step then
 * commits it to mSprite and runs winCheck, which succeeds when every cell shows its colour-0 tile.
 */
package com.obnevo.worldpuzzlefull.levels;

import android.view.MotionEvent;

import com.obnevo.worldpuzzlefull.FieldLayout;
import com.obnevo.worldpuzzlefull.G;
import com.obnevo.worldpuzzlefull.Game;
import com.obnevo.worldpuzzlefull.R;
import com.obnevo.worldpuzzlefull.ScaleMode;
import com.obnevo.worldpuzzlefull.util.ISpriteTouch;

import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class NineSquareLevel extends BaseLevel implements ISpriteTouch {

	// rows : size of grid
	int rows = 3;
	
	// cols : size of grid
	int cols = 3;
	
	// colors : number of colors in source grid
	int colors = 3;
	
	/**
	 * Each entry is one of the mSourceGrid objects, so the current colour of a cell is simply the
	 * identity of the sprite stored here.
	 */
	NineSprite[][] mSprite; // mSprite[cols][rows] - sprites which showed in the game
	
	/**
	 * The cell index is cols*y + x. On a 3×3 grid, cell (2,1) has index 5, and each colour has its
	 * own copy of the same frame.
	 */
	NineSprite[][] mSourceGrid;  // mSourceGrid[colors][rows*cols] - source sprites
	
	Sprite[] mSources = new Sprite[colors];
	
	/**
	 * Filled only when the level properties hold "sp:bg1_high". Otherwise every entry stays null
	 * and initSourceGrid falls back to tinting.
	 */
	Sprite[] mHighResSources = new Sprite[colors];
	
	int dataImage;
	
	// mRelations[rows*cols][5][2] : 
	// for each cell - coords of cell which will be changed if click on source cell 
	int[][][] mRelations;
	
	/**
	 * Non-null only while a move is animating. Cells the move leaves unchanged stay null here.
	 * Taps are refused until step clears this array.
	 */
	NineSprite[][] mSpriteChangeTo;
	
	int[][] mGrid;
	
	/**
	 * Counts down from 1 second. The staged sprites are drawn with alpha 1 - fadeTime, so with
	 * 0.25 s left they are 75% opaque.
	 */
	float fadeTime;
	
	public NineSquareLevel(int id, int seed, FieldLayout layout, Properties p) {
		super(id, seed, 3, layout, p);
	}

	@Override
	public void draw(GL10 gl) {
		if (mSprite == null || mSprite[0][0] == null || !load) {
			return;
		}
		G.bindTexture(mDataTexture,  gl, GL10.GL_LINEAR);
		
		// Runs once, on the first draw after load. A 2048-wide data_3 texture switches every tile
		// to the high-res sources. That rebuild also rescrambles the grid, replacing the first
		// scramble.
		if (!initHiRes) {
			if (dataImage == 0 && mDataTexture.mWidth == 2048) {
				for (NineSprite[] column : mSprite)
					for (NineSprite shown : column)
						removeSprite(shown);
				initSourceGrid(mHighResSources);
				mixPuzzle();
			}
			initHiRes = true;
		}
		
		gl.glColor4f(1, 1, 1, 1f);
		
		// The committed grid is drawn first and the staged sprites after super.draw, so the new
		// colours fade in on top of the old ones.
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < cols; x++) {
				mSprite[x][y].draw(gl);
			}
		}
		
		super.draw(gl);
		
		if (mSpriteChangeTo != null) {
			for (int x = 0; x < cols; x++) {
				for (int y = 0; y < rows; y++) {
					if (mSpriteChangeTo[x][y] != null) {
						mSpriteChangeTo[x][y].a = 1f - fadeTime;
						mSpriteChangeTo[x][y].draw(gl);
					}
				}
			}
		}
	}

	private boolean initHiRes;
	
	@Override
	public void step(float elapsed) {
		if (fadeTime > 0){
			fadeTime -= elapsed;
			
			if (fadeTime <= 0) {
				
				for (int x = 0; x < cols; x++) {
					for (int y = 0; y < rows; y++) {
						if (mSpriteChangeTo[x][y] != null) {
							// The staged sprite replaces the shown one both in the level's sprite
							// list and in mSprite, so later taps and winCheck see the new colour.
							removeSprite(mSprite[x][y]);
							addSprite(mSpriteChangeTo[x][y]);
							mSprite[x][y] = mSpriteChangeTo[x][y];
						}
					}
				}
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
				// Compares by reference against the colour-0 sprite of the same cell, so any cell
				// still on colour 1 or 2 fails.
				if (mSprite[x][y] != mSourceGrid[0][cols*y + x]) {
					win = false;
					break;
				}
			}
		}
		if (win) {
			mParent.loadNextLevel();
		}
	}
	
	@Override
	public boolean load() {
		if (super.load()) {
			try {
				// If parsing fails, dataImage keeps its previous value. Values other than 0 and 1
				// load no texture here.
				dataImage = p.containsKey("DataImage") ? Integer.parseInt(p.getProperty("DataImage")) : 0;
			}catch(Exception e) {
			}
			if (dataImage == 0)
				mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_3);
			else if (dataImage == 1)
				mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_3_1);
			
			String scols = p.getProperty("cols");
			String srows = p.getProperty("rows");
			// Only the grid size comes from properties. colors stays 3 because mSources and
			// mHighResSources were sized to 3 at construction.
			cols = scols != null ? Integer.parseInt(scols) : 3;
			rows = srows != null ? Integer.parseInt(srows) : 3;
			mSourceGrid = new NineSprite[colors][rows*cols];
			mSprite = new NineSprite[cols][rows];
			
			mGrid = new int[cols][rows];
			
			mSources[0] = getSpriteByName("bg1");
			mSources[1] = getSpriteByName("bg2");
			mSources[2] = getSpriteByName("bg3");
			
			if (p.containsKey("sp:bg1_high")) {
				mHighResSources[0] = getSpriteByName("bg1_high");
				mHighResSources[1] = getSpriteByName("bg2_high");
				mHighResSources[2] = getSpriteByName("bg3_high");
			}
			
			// Fails only when "bg1" is missing, since later colours fall back to the first source.
			if (!initSourceGrid(mSources)) // source can be replaced with hi res
				return false;
			
			
			
			Enumeration<Object> keys = p.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement().toString();
				// A key "rl:x,y" holding "tx,ty;tx,ty" lists up to five cells to cycle when (x,y)
				// is tapped. For example, "rl:1,0" = "0,0;1,1" sets entries {0,0} and {1,1}. Once
				// any such key exists, a cell with no key keeps five null entries, so tapping it
				// changes nothing.
				if (key.toLowerCase().startsWith("rl:")) {
					if (mRelations == null) {
						mRelations = new int[rows*cols][5][];
					}
					String[] numz = key.split(":")[1].split(",");
					int x = Integer.parseInt(numz[0]);
					int y = Integer.parseInt(numz[1]);
					String[] linked = p.get(key).toString().split(";");
					
					// Clears the cell's slots before refilling them, so an entry with fewer
					// targets leaves no stale coordinates behind.
					for (int i = 0; i < 5; i++)
						mRelations[cols*y + x][i] = null;
					for (int i = 0; i < linked.length; i++) {
						String[] nz = linked[i].split(",");
						int tx = Integer.parseInt(nz[0]);
						int ty = Integer.parseInt(nz[1]);
						mRelations[cols*y + x][i] = new int[]{tx,ty};
					}
				}
			}
			
			mixPuzzle();
		}
		SCALE_MODE = 1;
		mParent.SetScaleMode(ScaleMode.FixedScreen);
		return true;
	}

	/**
	 * Builds one NineSprite per colour and cell, placed at x*w, y*h, with frame = cell index. When
	 * a colour has no source of its own, the first source is tinted instead: colour 1 zeroes green
	 * and blue, and colour 2 zeroes red and blue.
	 */
	private boolean initSourceGrid(Sprite[] msrc) {
		Sprite src;
		for (int i = 0; i < colors; i++) {
			for (int x = 0; x < cols; x++) {
				for (int y = 0; y < rows; y++) {
					if (msrc[i] == null)
						src = msrc[0];
					else
						src = msrc[i];
					if (src == null)
						return false;
					
					mSourceGrid[i][cols * y + x] = new NineSprite(src, 0, this);
					mSourceGrid[i][cols * y + x].x = x * src.w;
					mSourceGrid[i][cols * y + x].y = y * src.h;					
					mSourceGrid[i][cols * y + x].col = x;
					mSourceGrid[i][cols * y + x].row = y;
					mSourceGrid[i][cols * y + x].color = i;
					if (msrc[i] == null) {
						if (i == 1) {
							mSourceGrid[i][cols * y + x].g = 0f;
							mSourceGrid[i][cols * y + x].b = 0f;
						} else if (i == 2) {
							mSourceGrid[i][cols * y + x].r = 0f;
							mSourceGrid[i][cols * y + x].b = 0f;
						}
					}
					
					mSourceGrid[i][cols * y + x].setFrame(cols * y + x);
					mSourceGrid[i][cols * y + x].setTouchListener(this);
				}
			}
		}
		
		return true;
	}

	@Override
	public void reloadTextures() {
		if (dataImage == 0)
			mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_3);
		else if (dataImage == 1)
			mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_3_1);
		
	}

	@Override
	public void release() {
		Game.Instance.mGLSurfaceView.getTextureEngine().deleteTexture(mDataTexture);
	}
	
	/**
	 * Removes every source sprite, resets the grid to the solved colour-0 state and applies 100
	 * random taps using the same rule as onTouchEvent. Because three taps on a cell restore it,
	 * the player can reach the solution with the same moves.
	 */
	private void mixPuzzle() {
		for (int i = 0; i < colors; i++)
			for (int k = 0; k < rows*cols; k++)
				removeSprite(mSourceGrid[i][k]);
		
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < cols; x++) {
				// user can see always only first grid
				mSprite[x][y] = mSourceGrid[0][cols*y + x];
			}
		}
		
		
		// Seeded from the clock rather than the level seed, so each load scrambles differently.
		Random r = new Random(new Date().getTime());
		
		
		for (int i = 0; i < 100; i++) {
			int nx = r.nextInt(cols);
			int ny = r.nextInt(rows);
			
			NineSprite[] aroundSprites = getChangeSprites(nx, ny);
			for (NineSprite n: aroundSprites) {
				if (n == null) continue;
				
				// Colours wrap modulo 3. For example, colour 2 + 1 = 3 becomes 0.
				int ncolor = mSprite[n.col][n.row].color + 1;
				if (ncolor >= colors)
					ncolor = 0;
				mSprite[n.col][n.row] = mSourceGrid[ncolor][n.col + n.row * cols];
			}
		}
		
		// add the mixed sprites to the level
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < cols; x++) {				
				addSprite(mSprite[x][y]);				
			}
		}
	}

	@Override
	public boolean onTouchEvent(int action, float x1, float y1, float x2,
			float y2, int touchCount, Sprite s) {
		// Returning true on DOWN claims the gesture, so the move itself happens on UP.
		if (action == MotionEvent.ACTION_DOWN) {
			return true;
		} else if (action == MotionEvent.ACTION_UP) {
			if (mSpriteChangeTo != null)
				return false;
			
			NineSprite ns = (NineSprite)s;
			int nx = ns.col;
			int ny = ns.row;
			
			mSpriteChangeTo = new NineSprite[cols][rows];
			
			NineSprite[] aroundSprites = getChangeSprites(nx, ny);
			for (NineSprite n: aroundSprites) {
				if (n == null) continue;
				
				// Reads the committed grid, not the staged one, so a move always advances each
				// affected cell by exactly one colour.
				int ncolor = mSprite[n.col][n.row].color + 1;
				if (ncolor >= colors)
					ncolor = 0;
				
				mSpriteChangeTo[n.col][n.row] = mSourceGrid[ncolor][n.col + n.row * cols];
			}
			
			fadeTime = 1f;
		}
		return false;
	}
	
	/**
	 * Returns up to five sprites padded with nulls, taken from mRelations when present. By default
	 * it returns the cell itself. A tap on a non-corner edge cell also takes the rest of that edge
	 * line, while interior or corner cells take their in-grid orthogonal neighbours. On 3×3, (0,1)
	 * gives (0,1),(0,0),(0,2), and (0,0) gives (0,0),(1,0),(0,1).
	 */
	private NineSprite[] getChangeSprites(int nx, int ny) {
		NineSprite[] ret = new NineSprite[5];
		int index = 0;
		if (mRelations != null) {
			for (int[] crds: mRelations[cols*ny + nx]) 
				if (crds != null) {
					ret[index++] = mSprite[crds[0]][crds[1]];
				}
		} else {
			
			// change x and y
			ret[index++] = mSprite[nx][ny];
			
			if (nx == 0 && (ny < rows - 1) && ny > 0) {
				// call left column
				for (int y = 0; y < rows; y++) {
					if (y != ny)
						ret[index++] = mSprite[0][y];
				}
			}
			else if (nx == cols - 1 && (ny < rows - 1) && ny > 0) {
				// call right column
				for (int y = 0; y < rows; y++) {
					if (y != ny)
						ret[index++] = mSprite[cols - 1][y];
				}
			} 
			else if (ny == 0 && (nx < cols - 1) && nx > 0) {
				// call top row
				for (int x = 0; x < cols; x++) {
					if (x != nx)
						ret[index++] = mSprite[x][0];
				}
			} 
			else if (ny == rows -1 && (nx < cols - 1) && nx > 0) {
				// call bottom row
				for (int x = 0; x < cols; x++) {
					if (x != nx)
						ret[index++] = mSprite[x][rows - 1];
				}
			} else {
				if (nx > 0)
					ret[index++] = mSprite[nx - 1][ny];
				if (nx < cols - 1)
					ret[index++] = mSprite[nx + 1][ny];
				if (ny > 0)
					ret[index++] = mSprite[nx][ny - 1];
				if (ny < rows - 1)
					ret[index++] = mSprite[nx][ny + 1];
					
			}

		}
		return ret;

	}
	
	/**
	 * Shares the crop, frames and size of its source sprite. col, row and color record which
	 * mSourceGrid slot it fills.
	 */
	class NineSprite extends Sprite {

		public NineSprite(Sprite source, int id, BaseLevel level) {
			super(source.crop, source.name, source.rows, source.cols, source.w, source.h, id, level);
		}
		int col, row, color;
	}
}

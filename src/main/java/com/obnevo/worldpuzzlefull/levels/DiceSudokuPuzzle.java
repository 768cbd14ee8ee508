/*
 * Runs three tap puzzles on one board of dice sprites, chosen by the level's gametype property. In
 * dice sudoku (0), taps remove and restore dice until every row and column of remaining dice holds
 * 1 to 6 once. In classic 9x9 sudoku (1), tapping an empty cell opens a popup of values. In the
 * track (2), adjacent dice are tapped in ascending order up to track_max, wrapping to 1. load
 * builds mDiceArray, onTouchEvent changes dice frames and numbers, checkWin scans the grid after
 * each accepted tap, and step counts win_timer down before moving on; frame 0 marks a die that
 * counts toward the goal, frame 1 a removed, used or empty one.
 */
package com.obnevo.worldpuzzlefull.levels;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.MotionEvent;

import com.angle.AngleSurfaceView;
import com.obnevo.worldpuzzlefull.DBUtil;
import com.obnevo.worldpuzzlefull.FieldLayout;
import com.obnevo.worldpuzzlefull.G;
import com.obnevo.worldpuzzlefull.Game;
import com.obnevo.worldpuzzlefull.R;
import com.obnevo.worldpuzzlefull.ScaleMode;

import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

public class DiceSudokuPuzzle extends BaseLevel {

    /**
     * Board indexed [x][y]. load fills it, and in the sudoku variant readSudokuFile replaces its
     * cells with 81 new dice. Every scan skips null entries.
     */
    DiceSprite[][] mDiceArray;

    /**
     * Reads the index saved under "last_sudoku" in the activity's private preferences and loads
     * that stored puzzle from DBUtil. If a nonzero index yields no puzzle, the index falls back to
     * 0, is saved, and puzzle 0 is read instead, so running past the last stored puzzle restarts
     * at the first. mStandaloneSudoku makes step advance through stored puzzles instead of the
     * parent's levels, and reset then sets givens and blanks on the new cells.
     */
    public void loadSudokuExt() {
        SharedPreferences sp = Game.Instance.getPreferences(Activity.MODE_PRIVATE);
        mLastSudokuIdx = sp.getInt("last_sudoku", 0);
        String sudoku = DBUtil.readSudoku(mLastSudokuIdx);
        if (mLastSudokuIdx > 0 && sudoku == null) {
            mLastSudokuIdx = 0;
            SharedPreferences.Editor e = sp.edit();
            e.putInt("last_sudoku", mLastSudokuIdx);
            e.commit();
            sudoku = DBUtil.readSudoku(mLastSudokuIdx);
        }
        mStandaloneSudoku = true;
        readSudokuFile(sudoku);
        reset();
        doDraw = true;
    }

    /**
     * Saves the incremented index before loading, so the preference already points at the new
     * puzzle; loadSudokuExt wraps it to 0 if nothing is stored there.
     */
    private void loadSudokuNextLevelExt() {
        mLastSudokuIdx++;
        SharedPreferences sp = Game.Instance.getPreferences(Activity.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putInt("last_sudoku", mLastSudokuIdx);
        e.commit();
        loadSudokuExt();
    }

    /**
     * Binds the data texture with linear filtering and sets an opaque white color before the base
     * class draws the sprites.
     */
    @Override
    public void draw(GL10 gl) {
        G.bindTexture(mDataTexture, gl, GL10.GL_LINEAR);
        gl.glColor4f(1, 1, 1, 1);
        super.draw(gl);
    }

    /**
     * DOWN is only acknowledged; every move is decided on UP. Rejected taps vibrate and return
     * true, while an accepted game move ends with checkWin and returns false.
     */
    @Override
    public boolean onTouchEvent(int event_type, float x1, float y1, float x2, float y2, int touchCount) {
        switch (event_type) {
            case MotionEvent.ACTION_DOWN: {
                return true;
            }

            case MotionEvent.ACTION_UP: {
                doDraw = true;
                // While the win delay runs, taps are ignored, so the solved board can't change
                // before step loads the next puzzle.
                if (win_timer > 0) return true;

                // Touch coordinates are in cell units, so flooring gives the grid column and row;
                // e.g. (3.7, 0.2) selects mDiceArray[3][0].
                int tx = (int) Math.floor(x1);
                int ty = (int) Math.floor(y1);

                Sprite click = getSpriteMidByPos(x1, y1, null);
                // Tapping the store button removes it and opens its market URI.
                if (click != null && click == mMarketSudoku) {
                    removeSprite(mMarketSudoku);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.obnevo.sudoku"));
                    Game.Instance.startActivity(intent);
                    return true;
                }

                DiceSprite ds = null;
                // Taps outside the board leave ds null instead of indexing past the array.
                if (tx >= 0 && tx < w && ty >= 0 && ty < h) {
                    ds = mDiceArray[tx][ty];
                }
                if (mGameType == GAME_TYPE_SUDOKU_ORIGINAL) {
                    // The sudoku variant finds the die by sprite position instead, because
                    // readSudokuFile shifts cells by 0.3 per 3x3 block and flooring no longer
                    // matches the index past the first block. This lookup also reaches the popup
                    // entries, which are not in the array.
                    ds = (DiceSprite) getSpriteMidByPos(x1, y1, null);
                    // With the popup open, any tap not on a popup entry (solve 99) closes it and
                    // clears the selection without changing the cell.
                    if (mSelectedDice != null && (ds == null || ds.solve != 99)) {
                        removeSprite(mBgSudoku);
                        for (DiceSprite num1 : mNumbers) {
                            removeSprite(num1);
                        }
                        mSelectedDice = null;
                        return true;
                    }
                }
                if (ds == null) {
                    Game.vibrate(100);
                    return true;
                }
                if (mGameType == GAME_TYPE_SUDOKU_ORIGINAL) {
                    if (mSelectedDice != null && ds.solve != 99) {
                        Game.vibrate(100);
                        return true;
                    } else if (mSelectedDice != null && ds.solve == 99) {
                        mSelectedDice.number = ds.number;
                        mSelectedDice.setFrame(ds.number == 0 ? 1 : 0);
                        mSelectedDice = null;
                        removeSprite(mBgSudoku);
                        for (DiceSprite num1 : mNumbers) {
                            removeSprite(num1);
                        }
                    } else {
                        // Given cells (init nonzero) can't be edited.
                        if (ds.init != 0) {
                            Game.vibrate(100);
                            return true;
                        }
                        // Places the popup one cell right of and below the tapped die and brings
                        // it forward.
                        addSprite(mBgSudoku);
                        zOrderUP(mBgSudoku);
                        mBgSudoku.x = ds.x + 1;
                        mBgSudoku.y = ds.y + 1;
                        // For rows below a third of the screen height the popup flips above the
                        // cell. The two clamps then pull it back inside the right and bottom
                        // screen edges, comparing in pixels via PixelsPerRow plus the parent
                        // offset and converting back to cells. For example, with roWidth 800,
                        // parent x 40, 50 pixels per row and a popup 8 wide, x clamps to 760 / 50
                        // - 8 = 7.2.
                        if (ty * PixelsPerRow() > AngleSurfaceView.roHeight / 3.0f) {
                            mBgSudoku.y -= (mBgSudoku.h + 1);
                        }
                        if ((mBgSudoku.x + mBgSudoku.w) * PixelsPerRow() + mParent.x > AngleSurfaceView.roWidth) {
                            mBgSudoku.x = (AngleSurfaceView.roWidth - mParent.x) / PixelsPerRow() - mBgSudoku.w;
                        }
                        if ((mBgSudoku.y + mBgSudoku.h) * PixelsPerRow() + mParent.y > AngleSurfaceView.roHeight) {
                            mBgSudoku.y = (AngleSurfaceView.roHeight - mParent.y) / PixelsPerRow() - mBgSudoku.h;
                        }
                        int idx = 0;
                        // This lays out 5 columns by 2 rows at 1.5-cell spacing (x, x+1.5 ... x+6,
                        // and y, y+1.5), which is exactly the 10 entries of mNumbers. The bounds
                        // sit half a step past the last, so float rounding adds no column or row.
                        for (float my = mBgSudoku.y ; my < mBgSudoku.y + 2.25f; my += 1.5f) {
                            for (float mx = mBgSudoku.x; mx < mBgSudoku.x + 6.75f; mx += 1.5f) {
                                addSprite(mNumbers[idx]);
                                zOrderUP(mNumbers[idx]);
                                mNumbers[idx].x = 0.5f + mx;
                                mNumbers[idx].y = 0.5f + my;
                                idx++;
                            }
                        }
                        // Kept until the next tap chooses a value or closes the popup.
                        mSelectedDice = ds;
                    }
                } else if (mGameType == GAME_TYPE_DICE_TRACK) {
                    // After the first move, each tap must be a horizontal or vertical neighbour of
                    // the previous die: Manhattan distance 1 on truncated positions, which drops
                    // the random jitter.
                    if (mPrevSprite != null && Math.abs((int) ds.x - (int) mPrevSprite.x) + Math.abs((int) ds.y - (int) mPrevSprite.y) != 1) {
                        Game.vibrate(100);
                        return true;
                    }
                    final int num = ds.number;
                    // The value must continue the sequence: 1 to start, the previous value plus
                    // one, or 1 again after track_max. The die must also still be unused (frame
                    // 0). With track_max 3 the accepted order is 1, 2, 3, 1, 2, 3.
                    if (!((mTrackLastMove == 0 && num == 1) || (mTrackLastMove > 0 && mTrackLastMove == num - 1) || (num == 1 && mTrackLastMove == mTrackMax)) || ds.frame != 0) {
                        Game.vibrate(100);
                        return true;
                    }
                    // Each move stores the die, the sequence value before it and the previous die,
                    // so back can undo exactly one step. On the first move the previous-die slots
                    // are not written.
                    mMoveHistory[mMoves][0] = (int) ds.x;
                    mMoveHistory[mMoves][1] = (int) ds.y;
                    mMoveHistory[mMoves][2] = mTrackLastMove;
                    if (mPrevSprite != null) {
                        mMoveHistory[mMoves][3] = (int) mPrevSprite.x;
                        mMoveHistory[mMoves][4] = (int) mPrevSprite.y;
                    }
                    mTrackLastMove = ds.number;
                    mMoves++;
                    mPrevSprite = ds;
                    ds.setFrame(1);
                } else if (ds.frame == 0) {
                    ds.setFrame(1);
                    ds.number += 10;
                } else {
                    ds.setFrame(0);
                    ds.number -= 10;
                }

                checkWin();
                return false;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Tests the current variant's goal and, on success, plays a sound and starts win_timer; step
     * completes the transition. Each line check refills line with 1..n and zeroes the slot of each
     * counted die's value. It fails on a value seen twice and requires exactly n counted dice, so
     * a line passes only with each of 1..n once.
     */
    private void checkWin() {
        boolean win = true;
        if (mGameType == GAME_TYPE_DICE_SUDOKU) {
            int[] line = new int[6];
            for (int y = 0; y < h; y++) {
                for (int i = 0; i < line.length; i++) {
                    line[i] = i + 1;
                }
                int count = 0;
                for (int x = 0; x < w; x++) {
                    if (mDiceArray[x][y] != null && mDiceArray[x][y].frame == 0) {

                        // Only frame 0 dice are counted, and their number must lie in 1 to 6 to
                        // index line. Removed dice carry number plus 10, but the frame test skips
                        // them.
                        if (line[mDiceArray[x][y].number - 1] != 0) {
                            line[mDiceArray[x][y].number - 1] = 0;
                            count++;
                        } else {
                            win = false;
                            break;
                        }
                    }
                }
                // Example: a row whose active dice are 2, 4, 1, 6, 3, 5 zeroes all six slots and
                // reaches count 6. A row with only five active dice fails even without a
                // duplicate.
                if (count != 6) win = false;
                if (!win) break;
            }
            if (win) {
                for (int x = 0; x < w; x++) {
                    for (int i = 0; i < line.length; i++) {
                        line[i] = i + 1;
                    }
                    int count = 0;
                    for (int y = 0; y < h; y++) {
                        if (mDiceArray[x][y] != null && mDiceArray[x][y].frame == 0) {

                            if (line[mDiceArray[x][y].number - 1] != 0) {
                                line[mDiceArray[x][y].number - 1] = 0;
                                count++;
                            } else {
                                win = false;
                                break;
                            }
                        }
                    }
                    if (count != 6) win = false;
                    if (!win) break;
                }
            }
        } else if (mGameType == GAME_TYPE_DICE_TRACK) {
            // The track is won once no die remains at frame 0, that is, every die has been stepped
            // on. Any unused die returns without a win.
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    if (mDiceArray[x][y] != null && mDiceArray[x][y].frame == 0) {
                        return;
                    }
                }
            }
        } else if (mGameType == GAME_TYPE_SUDOKU_ORIGINAL) {
            // Empty cells sit at frame 1 and are skipped, so count 9 is reached only on a full
            // line. The grid is checked against sudoku rules, not against the stored solve digits,
            // so any valid filling wins.
            int[] line = new int[9];
            for (int y = 0; y < h; y++) {
                for (int i = 0; i < line.length; i++) {
                    line[i] = i + 1;
                }
                int count = 0;
                for (int x = 0; x < w; x++) {
                    if (mDiceArray[x][y] != null && mDiceArray[x][y].frame == 0) {

                        if (line[mDiceArray[x][y].number - 1] != 0) {
                            line[mDiceArray[x][y].number - 1] = 0;
                            count++;
                        } else {
                            win = false;
                            break;
                        }
                    }
                }
                if (count != 9) win = false;
                if (!win) break;
            }
            if (win) {
                for (int x = 0; x < w; x++) {
                    for (int i = 0; i < line.length; i++) {
                        line[i] = i + 1;
                    }
                    int count = 0;
                    for (int y = 0; y < h; y++) {
                        if (mDiceArray[x][y] != null && mDiceArray[x][y].frame == 0) {
                            if (line[mDiceArray[x][y].number - 1] != 0) {
                                line[mDiceArray[x][y].number - 1] = 0;
                                count++;
                            } else {
                                win = false;
                                break;
                            }
                        }
                    }
                    if (count != 9) win = false;
                    if (!win) break;
                }
            }
            if (win) {
                // Third pass over the nine 3x3 blocks; for example, qx 1 and qy 2 cover columns 3
                // to 5 and rows 6 to 8. Failures here return at once, skipping the sound and the
                // timer.
                for (int qy = 0; qy < 3; qy++) {
                    for (int qx = 0; qx < 3; qx++) {
                        for (int i = 0; i < line.length; i++) {
                            line[i] = i + 1;
                        }
                        int count = 0;
                        for (int y = qy * 3; y < qy * 3 + 3; y++) {
                            for (int x = qx * 3; x < qx * 3 + 3; x++) {
                                if (mDiceArray[x][y] != null && mDiceArray[x][y].frame == 0) {
                                    if (line[mDiceArray[x][y].number - 1] != 0) {
                                        line[mDiceArray[x][y].number - 1] = 0;
                                        count++;
                                    } else {
                                        win = false;
                                        return;
                                    }
                                }
                            }
                        }
                        if (count != 9) {
                            win = false;
                            return;
                        }
                        if (!win) return;
                    }
                }
            }
        }
        // step decrements win_timer by elapsedTime, and taps are ignored until it runs out.
        if (win) {
            FieldLayout.play(FieldLayout.sndOuch);
            win_timer = 2;
        }
    }

    /**
     * Undoes the latest track move: pops the history entry, frees that die, and restores the
     * sequence value and the previous die. The first move's previous-die slots hold no recorded
     * die, so when the count returns to 0, mPrevSprite becomes null instead. Only the track branch
     * increments mMoves, so in the other variants this does nothing.
     */
    @Override
    public void back() {
        if (mMoves > 0) {
            mMoves--;
            int[] p = mMoveHistory[mMoves];
            DiceSprite ds = mDiceArray[p[0]][p[1]];
            mPrevSprite = mMoves == 0 ? null : mDiceArray[p[3]][p[4]];
            mTrackLastMove = p[2];
            ds.setFrame(0);
            doDraw = true;
        }
    }

    /**
     * Returns the board to its loaded state for the current variant. Dice sudoku restores every
     * die and strips the +10 offset. The track frees all dice and clears history and sequence.
     * Sudoku resets each cell to its given value, with blanks at frame 1.
     */
    @Override
    public void reset() {
        if (mGameType == GAME_TYPE_DICE_SUDOKU) {
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if (mDiceArray[x][y] != null) {
                        mDiceArray[x][y].setFrame(0);
                        if (mDiceArray[x][y].number > 9)
                            mDiceArray[x][y].number -= 10;
                    }
                }
            }
        } else if (mGameType == GAME_TYPE_DICE_TRACK) {
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if (mDiceArray[x][y] != null) {
                        mDiceArray[x][y].setFrame(0);
                    }
                }
            }
            mMoves = 0;
            mPrevSprite = null;
            mTrackLastMove = 0;

        } else if (mGameType == GAME_TYPE_SUDOKU_ORIGINAL) {
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if (mDiceArray[x][y] != null) {
                        if (mDiceArray[x][y].init == 0)
                            mDiceArray[x][y].setFrame(1);
                        else
                            mDiceArray[x][y].setFrame(0);
                        mDiceArray[x][y].number = mDiceArray[x][y].init;
                    }
                }
            }
        }

        doDraw = true;
    }

    /**
     * Values of the level's gametype property.
     */
    private static final int GAME_TYPE_DICE_SUDOKU = 0;
    private static final int GAME_TYPE_SUDOKU_ORIGINAL = 1;
    private static final int GAME_TYPE_DICE_TRACK = 2;

    private int mGameType;
    /**
     * The last accepted track die, or null before the first move.
     */
    DiceSprite mPrevSprite;
    /**
     * Value of the last accepted track die; 0 before any move.
     */
    private int mTrackLastMove = 0;
    /**
     * One row per track move, sized w*h because each die can be taken at most once between undos.
     */
    private int[][] mMoveHistory;
    private int mMoves;
    /**
     * Highest value in the track sequence, read from track_max; after it the sequence restarts at
     * 1.
     */
    private int mTrackMax = 0;
    /**
     * Template sprite named "dice"; every DiceSprite copies its crop and size.
     */
    private Sprite mDice;
    /**
     * Popup background shown while a sudoku cell is selected.
     */
    private Sprite mBgSudoku;
    private DiceSprite mMarketSudoku;
    /**
     * Popup entries: values 1 to 9, plus a blank (0) in the last slot, all tagged with solve 99.
     */
    private DiceSprite[] mNumbers;
    /**
     * Cell whose popup is open, or null.
     */
    private DiceSprite mSelectedDice;
    /**
     * Set by loadSudokuExt, so a win advances through stored puzzles.
     */
    private boolean mStandaloneSudoku;
    /**
     * Index of the stored puzzle, mirrored in the "last_sudoku" preference.
     */
    private int mLastSudokuIdx;
    /**
     * Remaining delay after a win; a positive value means solved and waiting.
     */
    private float win_timer;

    public DiceSudokuPuzzle(int id, int seed, FieldLayout layout, Properties p) {
        super(id, seed, 14, layout, p);
    }

    /**
     * When win_timer drops to zero or below, the next puzzle loads: the next stored sudoku if
     * standalone, otherwise the parent's next level. This happens once, because the timer is no
     * longer positive afterwards. The base step runs on every call.
     */
    @Override
    public void step(float elapsedTime) {
        if (win_timer > 0) {
            win_timer -= elapsedTime;
            if (win_timer <= 0) {
                if (mStandaloneSudoku) {
                    loadSudokuNextLevelExt();
                } else {
                    mParent.loadNextLevel();
                }
            }
        }
        super.step(elapsedTime);
    }

    /**
     * Recreates the data texture; the background shares the same texture object.
     */
    @Override
    public void reloadTextures() {

        mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_13);
        mBackgroundTexture = mDataTexture;
    }

    /**
     * Deletes the shared texture and drops the background reference.
     */
    @Override
    public void release() {
        Game.Instance.mGLSurfaceView.getTextureEngine().deleteTexture(mDataTexture);
        mBackgroundTexture = null;
    }

    /**
     * Sets the texture and background crop before super.load; if the base load fails, nothing else
     * is built. The grid is then filled according to gametype, and the view gets an 8-cell margin
     * with a fixed-screen scale. The sudoku variant fails unless its sudoku property has exactly
     * 162 characters.
     */
    @Override
    // Loading level data here
    public boolean load() {
        mDataTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.data_13);
        mBackgroundTexture = mDataTexture;

        mBGCrop = new int[]{123, 384, 128, -128};

        if (!super.load()) return false;

        // Type of game - Sudoku, Track or DiceSudoku
        mGameType = Integer.parseInt(p.getProperty("gametype", "0"));


        mDice = getSpriteByName("dice");
        mDiceArray = new DiceSprite[w][h];

        if (mGameType == GAME_TYPE_DICE_SUDOKU) { // Simple DiceSudoku
            String[] init_data;

            for (int y = 0; y < h; y++) {
                // Each row comes from property field_<y>, comma-separated with at least w
                // integers; e.g. "1, 4, 2" gives dice 1, 4 and 2 in row y. The jitter stays under
                // 1/15 of a cell, and tap code floors or truncates positions, so it never changes
                // the hit cell.
                init_data = p.getProperty("field_" + y).split(",");
                for (int x = 0; x < w; x++) {
                    mDiceArray[x][y] = new DiceSprite(mDice, this, 0, x, y, Integer.parseInt(init_data[x].trim()), x, y);
                    mDiceArray[x][y].x += Math.random() / 15;
                    mDiceArray[x][y].y += Math.random() / 15;
                    addSprite(mDiceArray[x][y]);
                }
            }
        } else if (mGameType == GAME_TYPE_DICE_TRACK) { // Track game
            String[] init_data;

            for (int y = 0; y < h; y++) {
                init_data = p.getProperty("field_" + y).split(",");
                for (int x = 0; x < w; x++) {
                    mDiceArray[x][y] = new DiceSprite(mDice, this, 0, x, y, Integer.parseInt(init_data[x].trim()), x, y);
                    mDiceArray[x][y].x += Math.random() / 15;
                    mDiceArray[x][y].y += Math.random() / 15;
                    addSprite(mDiceArray[x][y]);
                }
            }

            mMoveHistory = new int[w * h][5]; // x, y, last, plast.x, plast.y
            // Defaults to 0 when track_max is absent.
            mTrackMax = Integer.parseInt(p.getProperty("track_max", "0"));
        } else if (mGameType == GAME_TYPE_SUDOKU_ORIGINAL) {
            // Store button drawn with frame 2, left of the board. It is added only when the
            // platform flag allows and the package lookup throws NameNotFoundException, meaning
            // that package is not installed.
            mMarketSudoku = new DiceSprite(mDice, this, 0, 0, 0, 0, -3, 0);
            mMarketSudoku.setFrame(2);
            mMarketSudoku.setBounds(-3, 4, 2, 2);
            boolean hasInstalled = false;
            try {
                Game.Instance.getPackageManager().getApplicationInfo("com.obnevo.sudoku", 0);
                hasInstalled = true;
            } catch (PackageManager.NameNotFoundException e) {
            }

            if (!Game.USE_BLACKBERRY && !hasInstalled) {
                addSprite(mMarketSudoku);
            }

            String sudoku = p.getProperty("sudoku", "");
            // 81 cells, two characters each: a given flag and a solution digit.
            if (sudoku == null || sudoku.length() != 9 * 9 * 2) {
                return false;
            }
            mBgSudoku = getSpriteByName("bg");
            mBgSudoku.setClickable(false);
            mNumbers = new DiceSprite[10];
            for (int i = 0; i < mNumbers.length; i++) {
                mNumbers[i] = new DiceSprite(mDice, this, 0, 0, 0, i + 1, 0, 0);
                mNumbers[i].solve = 99;
                mNumbers[i].setScale(1.5f);
                // The tenth entry is the blank choice: number 0 draws no pips, and frame 1 matches
                // empty cells.
                if (i == 9) {
                    mNumbers[i].number = 0;
                    mNumbers[i].setFrame(1);
                }
            }

            readSudokuFile(sudoku);
        }

        // The view reaches 8 cells past each edge of the board; e.g. w 9 gives viewRight 17.
        viewLeft = -8;
        viewPreferLeft = -8;
        viewTop = -8;
        viewPreferTop = -8;
        viewRight = w + 8;
        viewBottom = h + 8;

        // Define scale ratio, shift and mode of the screen
        mFixedScale = 0.9f;
        mFixedShiftY = -0.25f;
        bg_scale = 0.5f;
        SCALE_MODE = 0;
        mParent.SetScaleMode(ScaleMode.FixedScreen);
        return true;
    }

    /**
     * Replaces the board with 81 dice, read row by row from a 162-character string, and assumes
     * mDiceArray is at least 9 by 9. A nonzero flag makes the digit a given: init and number are
     * set, the die gets a warm tint, and it stays at frame 0. A zero flag leaves number and init
     * at 0 and sets frame 1. For example, "37" is a given 7 and "07" an empty cell whose solution
     * is 7.
     */
    private void readSudokuFile(String sudoku) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (mDiceArray[x][y] != null) {
                    removeSprite(mDiceArray[x][y]);
                }
            }
        }

        int init;
        int x = 0;
        int y = 0;
        int c;
        // This local p hides the level's Properties field p.
        int p;
        for (int i = 0; i < 9 * 9 * 2; i += 2) {
            // Each character must be a decimal digit, or parseInt throws NumberFormatException.
            p = Integer.parseInt("" + sudoku.charAt(i));
            c = Integer.parseInt("" + sudoku.charAt(i + 1));

            init = p == 0 ? 0 : c;
            mDiceArray[x][y] = new DiceSprite(mDice, this, 0, x, y, init, x, y);
            mDiceArray[x][y].solve = c;
            mDiceArray[x][y].init = mDiceArray[x][y].number;
            if (mDiceArray[x][y].init != 0) mDiceArray[x][y].setColor(1, 0.95f, 0.8f, 1);

            if (init == 0) {
                mDiceArray[x][y].setFrame(1);
            }
            // Adds a 0.3 gap before each 3x3 block: x 4 sits at 4.3 and x 7 at 7.6; rows are
            // shifted the same way.
            if (x > 2) {
                mDiceArray[x][y].x += 0.3f;
            }
            if (x > 5) {
                mDiceArray[x][y].x += 0.3f;
            }
            if (y > 2) {
                mDiceArray[x][y].y += 0.3f;
            }
            if (y > 5) {
                mDiceArray[x][y].y += 0.3f;
            }
            addSprite(mDiceArray[x][y]);
            x++;
            if (x == 9) {
                x = 0;
                y++;
            }
        }
    }

    /**
     * Sprite cloned from the dice template that draws its number as up to nine pips on top; also
     * carries the sudoku given and solution.
     */
    class DiceSprite extends Sprite {
        //                    x    y   w   h
        int[] dot1 = new int[]{0, 293, 37, -37};
        /**
         * dot1 and dot2 are pip crops in the format of the header above. setFrame picks dot2 for
         * frame 1, so removed, used or empty dice take their pips from the other crop.
         */
        int[] dot2 = new int[]{37, 293, 37, -37};
        int[] dot;
        /**
         * Pip size as a fraction of a cell; dotwh holds it scaled by mscale.
         */
        float dotw = 0.15f;
        float dotwh = dotw;
        /**
         * Pip count shown; drawDigits draws nothing for values outside 1 to 9.
         */
        int number;
        /**
         * Given value in sudoku, or 0 for editable cells; reset restores number from it.
         */
        int init;
        /**
         * Solution digit in sudoku, or 99 for popup entries.
         */
        int solve;
        float mscale = 1;
        int ix;
        int iy;

        /**
         * Copies the template's crop, name, grid and size, passes frame index i to the base, and
         * uses value as number.
         */
        public DiceSprite(Sprite sprite, BaseLevel owner, int i, float posX, float posY, int value, int ix, int iy) {
            super(sprite.crop, sprite.name, sprite.rows, sprite.cols, sprite.w, sprite.h, i, owner);
            this.x = posX;
            this.y = posY;
            this.dot = this.dot1;
            number = value;
        }

        @Override
        public void draw(GL10 gl) {
            super.draw(gl);
            drawDigits(gl, number, 0);
        }

        /**
         * Places each pip at offset .2, .41 or .625 of the die, scaled by mscale, so pips fall on
         * a three-by-three grid; e.g. at scale 1.5 a corner pip sits 0.3 in. 6 uses two columns of
         * three, 7 adds the centre, 8 uses every spot except the centre, and 9 fills all nine.
         * shiftY moves all pips vertically; draw passes 0.
         */
        private void drawDigits(GL10 gl, int digit, float shiftY) {
            switch (digit) {
                case 1:
                    G.draw(gl, owner, dot, x + mscale * .41f, y + mscale * .41f + shiftY, dotwh, dotwh);
                    break;
                case 2:
                    G.draw(gl, owner, dot, x + mscale * .625f, y + mscale * .2f + shiftY, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * .2f, y + mscale * .625f + shiftY, dotwh, dotwh);
                    break;
                case 3:
                    G.draw(gl, owner, dot, x + mscale * .625f, y + mscale * .2f + shiftY, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * .41f, y + mscale * .41f + shiftY, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * .2f, y + mscale * .625f + shiftY, dotwh, dotwh);
                    break;
                case 4:
                    G.draw(gl, owner, dot, x + mscale * .625f, y + mscale * .2f + shiftY, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * .625f, y + mscale * .625f + shiftY, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * .2f, y + mscale * .625f + shiftY, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * .2f, y + mscale * .2f + shiftY, dotwh, dotwh);
                    break;
                case 5:
                    G.draw(gl, owner, dot, x + mscale * .41f, y + mscale * .41f + shiftY, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * .625f, y + mscale * .2f + shiftY, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * .625f, y + mscale * .625f + shiftY, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * .2f, y + mscale * .625f + shiftY, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * .2f, y + mscale * .2f + shiftY, dotwh, dotwh);
                    break;
                case 6:
                    G.draw(gl, owner, dot, x + mscale * .2f, y + mscale * .41f + shiftY, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * .625f, y + mscale * .41f + shiftY, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * .625f, y + mscale * .2f + shiftY, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * .625f, y + mscale * .625f + shiftY, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * .2f, y + mscale * .625f + shiftY, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * .2f, y + mscale * .2f + shiftY, dotwh, dotwh);
                    break;
                case 7:
                    G.draw(gl, owner, dot, x + mscale * .41f, y + mscale * .41f + shiftY, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * .2f, y + mscale * .41f + shiftY, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * .625f, y + mscale * .41f + shiftY, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * .625f, y + mscale * .2f + shiftY, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * .625f, y + mscale * .625f + shiftY, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * .2f, y + mscale * .625f + shiftY, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * .2f, y + mscale * .2f + shiftY, dotwh, dotwh);
                    break;
                case 8:
                    G.draw(gl, owner, dot, x + mscale * .41f, y + mscale * .2f + shiftY, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * .41f, y + mscale * .625f + shiftY, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * .2f, y + mscale * .41f + shiftY, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * .625f, y + mscale * .41f + shiftY, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * .625f, y + mscale * .2f + shiftY, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * .625f, y + mscale * .625f + shiftY, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * .2f, y + mscale * .625f + shiftY, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * .2f, y + mscale * .2f + shiftY, dotwh, dotwh);
                    break;
                case 9:
                    G.draw(gl, owner, dot, x + mscale * .2f, y + mscale * .41f + shiftY, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * .2f, y + mscale * .625f + shiftY, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * .2f, y + mscale * .2f + shiftY, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * .625f, y + mscale * .41f + shiftY, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * .625f, y + mscale * .2f + shiftY, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * .625f, y + mscale * .625f + shiftY, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * .41f, y + mscale * .41f + shiftY, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * .41f, y + mscale * .2f + shiftY, dotwh, dotwh);
                    G.draw(gl, owner, dot, x + mscale * .41f, y + mscale * .625f + shiftY, dotwh, dotwh);
                    break;
            }
        }

        /**
         * Keeps the pip crop in step with the frame; every frame change goes through here.
         */
        @Override
        public void setFrame(int i) {
            super.setFrame(i);
            dot = i == 1 ? dot2 : dot1;
        }

        /**
         * Scales the die and its pips together; e.g. 1.5 gives w = h = 1.5 and dotwh 0.225.
         */
        public void setScale(float scale) {
            mscale = scale;
            w = scale;
            h = scale;
            dotwh = dotw * mscale;
        }

        /**
         * Stores the tint; readSudokuFile uses it to mark given cells.
         */
        public void setColor(float r, float g, float b, float a) {
            this.r = r;
            this.g = g;
            this.b = b;
            this.a = a;
        }
    }
}

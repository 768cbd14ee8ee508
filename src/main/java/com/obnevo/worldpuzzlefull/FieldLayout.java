package com.obnevo.worldpuzzlefull;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.view.MotionEvent;

import com.angle.AngleSurfaceView;
import com.obnevo.worldpuzzlefull.levels.BaseLevel;
import com.obnevo.worldpuzzlefull.levels.BattleshipPuzzle;
import com.obnevo.worldpuzzlefull.levels.ChinaCheckersPuzzle;
import com.obnevo.worldpuzzlefull.levels.CoinsNimGame;
import com.obnevo.worldpuzzlefull.levels.DiceSudokuPuzzle;
import com.obnevo.worldpuzzlefull.levels.MarbleBalls;
import com.obnevo.worldpuzzlefull.levels.NineSquareLevel;
import com.obnevo.worldpuzzlefull.levels.PackPuzzle;
import com.obnevo.worldpuzzlefull.levels.SwitchOffLevel;

import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

/**
 * The playing field: the level list of levels.txt, the level shown, its place on the screen, and
 * the game's sounds and music.
 */
public class FieldLayout extends ScreenObject {
	private static final int[] TRACKS = { R.raw.track1, R.raw.track2, R.raw.track3, R.raw.track4, R.raw.track5 };
	public static int sndOuch;
	public static int sndEvilLaff;
	static SoundPool mSoundPool;
	static MediaPlayer mMusic;

	/** One entry a line of levels.txt: number, type, seed. */
	public int[][] level_info;
	public BaseLevel mActualLevel;
	/** Index in level_info of the level shown. */
	public int mCurrentLevelId;
	/** Screen pixels per level unit; x and y place the level's origin. */
	public float mPixelsPerRow = 1;

	public FieldLayout() {
		mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		sndOuch = mSoundPool.load(Game.Instance, R.raw.ouch, 1);
		sndEvilLaff = mSoundPool.load(Game.Instance, R.raw.evilaff, 1);
		load();
	}

	public static void play(int sound) {
		if (Settings.USE_SOUND)
			mSoundPool.play(sound, 1, 1, 1, 0, 1);
	}

	/** Starts a random track unless music plays already; each track ends in another. */
	public static void fastplayRandomMusic() {
		if (!Settings.USE_SOUND || mMusic != null)
			return;
		mMusic = MediaPlayer.create(Game.Instance, TRACKS[(int) (Math.random() * TRACKS.length)]);
		mMusic.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopMusic();
				fastplayRandomMusic();
			}
		});
		mMusic.start();
	}

	public static void stopMusic() {
		if (mMusic != null) {
			mMusic.release();
			mMusic = null;
		}
	}

	/** Reads the level list. */
	public void load() {
		String[] levels = DBUtil.getLevels();
		level_info = new int[levels.length][];
		for (int i = 0; i < levels.length; i++) {
			String[] li = levels[i].split(",");
			level_info[i] = new int[] { Integer.parseInt(li[0].trim()), Integer.parseInt(li[1].trim()), Integer.parseInt(li[2].trim()) };
		}
	}

	/** Keeps the level shown as current_level. */
	public void save() {
		SharedPreferences.Editor e = Game.Instance.getPreferences(Activity.MODE_PRIVATE).edit();
		e.putInt("current_level", mCurrentLevelId);
		e.commit();
	}

	/** The index of the level with this number, or 0 when there is none. */
	public int getLevel(int number) {
		for (int i = 0; i < level_info.length; i++)
			if (level_info[i][0] == number)
				return i;
		return 0;
	}

	public void loadLevel(int index) {
		int[] info = level_info[index];
		Properties p = new Properties();
		if (!DBUtil.loadProperties(p, info[1], info[2]))
			return;
		clean();
		mCurrentLevelId = index;
		switch (info[1]) {
		case 3:
			mActualLevel = new NineSquareLevel(info[0], info[2], this, p);
			break;
		case 8:
			mActualLevel = new ChinaCheckersPuzzle(info[0], info[2], this, p);
			break;
		case 11:
			mActualLevel = new BattleshipPuzzle(info[0], info[2], this, p);
			break;
		case 14:
			mActualLevel = new DiceSudokuPuzzle(info[0], info[2], this, p);
			break;
		case 16:
			mActualLevel = new PackPuzzle(info[0], info[2], this, p);
			break;
		case 18:
			mActualLevel = new CoinsNimGame(info[0], info[2], this, p);
			break;
		case 19:
			mActualLevel = new SwitchOffLevel(info[0], info[2], this, p);
			break;
		case 20:
			mActualLevel = new MarbleBalls(info[0], info[2], this, p);
			break;
		}
		mActualLevel.load();
		addObject(mActualLevel);
		save();
		Game.mSplash.mDie = true;
	}

	/** A win: the level is marked solved and the Next button slides in. */
	public void loadNextLevel() {
		int[] info = level_info[mCurrentLevelId];
		SharedPreferences.Editor e = Game.Instance.getPreferences(Activity.MODE_PRIVATE).edit();
		e.putInt(info[0] + "," + info[1] + "," + info[2], 1);
		e.commit();
		Game.mPuzzleUI.showNextButton(true);
	}

	public void loadNextLevelGo() {
		if (mCurrentLevelId + 1 < level_info.length)
			loadLevel(mCurrentLevelId + 1);
		else
			Game.mPuzzleUI.showDialog(true, Game.r.getString(R.string.info), Game.r.getString(R.string.no_more_levels), "Ok",
					null, null, null);
	}

	public void resetLevel() {
		if (mActualLevel != null)
			mActualLevel.reset();
	}

	public void clean() {
		if (mActualLevel != null) {
			mActualLevel.release();
			removeObject(mActualLevel);
			mActualLevel = null;
		}
	}

	public void destroy() {
		clean();
		stopMusic();
		mSoundPool.release();
	}

	/** FixedScreen: the level's view box, scaled by mFixedScale and shifted, centred on the screen. */
	public void SetScaleMode(ScaleMode mode) {
		BaseLevel l = mActualLevel;
		float viewWidth = l.viewRight - l.viewLeft;
		float viewHeight = l.viewBottom - l.viewTop;
		mPixelsPerRow = Math.min(AngleSurfaceView.roWidth / viewWidth, AngleSurfaceView.roHeight / viewHeight) * l.mFixedScale;
		x = (AngleSurfaceView.roWidth - viewWidth * mPixelsPerRow) / 2 + (l.mFixedShiftX - l.viewLeft) * mPixelsPerRow;
		y = (AngleSurfaceView.roHeight - viewHeight * mPixelsPerRow) / 2 + (l.mFixedShiftY - l.viewTop) * mPixelsPerRow;
		doDraw = true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mActualLevel == null)
			return false;
		return mActualLevel.onTouchEvent(event.getAction(), (event.getX() - x) / mPixelsPerRow,
				(event.getY() - y) / mPixelsPerRow, event.getX(), event.getY(), event.getPointerCount());
	}

	/** The background tile is repeated over the screen, then the level is drawn. */
	@Override
	public void draw(GL10 gl) {
		doDraw = false;
		BaseLevel l = mActualLevel;
		if (l != null && l.mBackgroundTexture != null && l.mBGCrop != null) {
			G.bindTexture(l.mBackgroundTexture, gl, GL10.GL_LINEAR);
			float tileWidth = Math.abs(l.mBGCrop[2]) * l.bg_scale * AngleSurfaceView.rScaleX;
			float tileHeight = Math.abs(l.mBGCrop[3]) * l.bg_scale * AngleSurfaceView.rScaleY;
			for (float ty = 0; ty < AngleSurfaceView.roHeight; ty += tileHeight)
				for (float tx = 0; tx < AngleSurfaceView.roWidth; tx += tileWidth)
					G.draw(gl, l.mBGCrop, tx, ty, tileWidth, tileHeight);
		}
		super.draw(gl);
	}
}

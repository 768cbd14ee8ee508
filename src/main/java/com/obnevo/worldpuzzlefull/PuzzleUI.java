/*
 * Runs the game's root OpenGL screen: it owns the playing field, the corner buttons, a slide-in
 * next button and the dialogs, and routes keys and touches to them. Other threads request work
 * through setAction, which writes one pending GameAction under sync. step carries out that action
 * once Game.Ready is set: it loads state and the chosen level, or saves and returns to level 0,
 * then hides ToolWait. surfaceChanged builds the buttons only while no level is open, and the next
 * draw offers a start or continue prompt whose button queues LoadLevel.
 */
package com.obnevo.worldpuzzlefull;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.angle.AngleActivity;
import com.angle.AngleObject;
import com.angle.AngleSurfaceView;
import com.angle.AngleUI;

import javax.microedition.khronos.opengles.GL10;

public class PuzzleUI extends AngleUI implements IPressButton {

	public enum GameAction{
		None(0),
		LoadLevel(1),
		CloseLevel(2);

		public int id = 0;
		GameAction(int id){
			this.id = id;
		}
	}

	/**
	 * nb_pos counts down from 1 to 0 over one second to slide btnNext; nb_show_hide picks whether
	 * it slides in or out.
	 */
	float nb_pos;
	boolean nb_show_hide;
	float trollShow;
	float trollShowHide;
	/**
	 * Counts down every step; below -120 it resets to 10 and forces a redraw, so the cycle repeats
	 * about every 130 seconds.
	 */
	private float showAdText = -1;
	private boolean btnShow;
	private float buttonsMaxShift;
	/**
	 * bshift is the corner buttons' current offset, from 0 (fully shown) to the negative
	 * buttonsMaxShift (partly off screen); buttonShow runs from 1 to 0 during a slide and btnShow
	 * gives its direction.
	 */
	private float bshift;
	private float buttonShow;
	private float trollY;

	SButton btnReset;
	SButton btnExit;
	SButton btnHelp;
	SButton btnNext;
	SButton btnMenu;
	int[] addTextRu = {0, 162, 320, -30};
	int[] addTextEn = {0, 228, 320, -30};
	int[] addTroll = {0, 576, 208, -48};

	public static int[] mAvailableScans;
	AngleSurfaceView mGLSurfaceView;
	private AudioManager audio;

	FieldLayout mField = null;
	Dialog mDialog = null;
	About mAboutDialog = null;
	Catalog mCatalog = null;
	
	public int mNextLoadLevel;
	
	public boolean showWait = true;
	
	private GameAction mSingleAction = GameAction.None;
	/**
	 * Guards mSingleAction and the action handling in step against setAction calls made from other
	 * threads.
	 */
	public final Object sync = new Object();
	
	boolean loadFonts = false;

	private boolean shouldStart;
	private boolean hasStart;
	private long lastButtonClick;
	private SButton sWeb;

	public PuzzleUI(AngleSurfaceView glSurfaceView, final AngleActivity activity) {
		super(activity);
		mGLSurfaceView = glSurfaceView;
				
		ToolWait.init(mGLSurfaceView, activity, this);
		
		doDraw = false;
		
		audio = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
		mField = new FieldLayout();
		mDialog = new Dialog(mGLSurfaceView, mActivity, this);
		mAboutDialog = new About(mGLSurfaceView, mActivity);
		mCatalog = new Catalog(mGLSurfaceView, mActivity);
		
		Game.Instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		lastButtonClick = System.currentTimeMillis();
		
		addObject(mField);
	}
	
	@Override
	public boolean dispatchKeyEvent (KeyEvent event){
		// Volume, back and menu are handled here only while the field is attached; otherwise keys
		// go straight to the children.
		if (mField.getParent() != null) {
			if (event.getAction() == KeyEvent.ACTION_UP){
				if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP){
					audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
					return true;
				}
				else		
				if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN){
					audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
					return true;
				}
				else
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK){
					// Back closes the about dialog, else the catalog, else passes to the current
					// level; the hidden-buttons toggle below runs in every case.
					if(mAboutDialog.getParent() != null) {
						removeObject(mAboutDialog);
					} else if (mCatalog.getParent() != null){
						removeObject(mCatalog);		
					} else
					if (mField != null && mField.mActualLevel != null)
						mField.mActualLevel.back();	
					if (Settings.HIDE_BUTTONS){
						// Hidden buttons start sliding back in and reset the idle timer, fully
						// shown ones start sliding out, and nothing happens mid-slide.
						if (bshift < 0 && buttonShow <= 0){
							buttonShow = 1;
							btnShow = true;
							lastButtonClick = System.currentTimeMillis();
						}
						else
						if (bshift == 0 && buttonShow <= 0){
							buttonShow = 1;
							btnShow = false;
						}

					}

				}
			}
			// Back and menu are consumed only on release; their down events fall through to the
			// children.
			if (event.getAction() != KeyEvent.ACTION_DOWN){
				
				if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK){
					return true;
				}
				else
				if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_MENU){
					Game.mSettingsRun = true;
					Intent settingsActivity = new Intent(
							Game.Instance,
							SettingsActivity.class);
					Game.Instance.startActivity(settingsActivity);
					return true;
				}
			}
		}
		
		// Only the first ScreenObject child receives the key, and its answer is returned.
		for (AngleObject obj : mChilds){
			if (obj instanceof ScreenObject){
				return ((ScreenObject)obj).keyPressed(event);
			}
		}
		return false;
	}

	@Override
	public boolean hasDraw() {
		return doDraw || ToolWait.mInstance.hasDraw() || super.hasDraw();
	}

	@Override
	public void draw(GL10 gl) {
		doDraw = false;
		if (!loadFonts){
			long CTM = SystemClock.uptimeMillis();
			// the font texture must be bound to GL before any text is drawn
			while (Game.mainFont.mTexture.mHWTextureID < 0)
				Game.mainFont.mTexture.linkToGL(gl);
			Log.d(Game.TAG, "Load Fonts : " + (SystemClock.uptimeMillis() - CTM));
			loadFonts = true;
			int[] maxTextureSize = new int[1];
			gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
			// Low resolution is chosen when the GL maximum texture size is at most 1024, or when
			// the screen width is known and at most 480.
			Game.hasLowres = maxTextureSize[0] <= 1024 || (AngleSurfaceView.roWidth <= 480 && AngleSurfaceView.roWidth > 0);
		}
		// Runs once, after surfaceChanged has built the buttons; the prompt text depends on
		// whether current_level is still 0.
		if (shouldStart && !hasStart){
			hasStart = true;
			Game.Instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					int lvl = Game.Instance.getPreferences(Activity.MODE_PRIVATE).getInt("current_level", 0);
					ToolWait.show(lvl == 0 ? Game.r.getString(R.string.start_game) : Game.r.getString(R.string.continue_game), null, 10f, new IPressButton() {
						@Override
						public void itemPressed(int id, SButton s) {
							PuzzleUI.this.setAction(GameAction.LoadLevel);
						}
					});
				}
			});
		}
		super.draw(gl);
		ToolWait.mInstance.draw(gl);
	}

	@Override
	public AngleObject addObject(AngleObject obj) {
		obj.doDraw =true;
		return super.addObject(obj);
	}
	
	@Override
	public void surfaceChanged() {
		if(mField!=null && mField.mActualLevel==null)
		{		
			// Old buttons and the splash are removed first, so repeated surface changes don't
			// stack copies.
			for (AngleObject old : new AngleObject[] { btnReset, btnExit, btnHelp, btnNext, btnMenu, Game.mSplash })
				removeObject(old);
			btnReset =  new SButton(SButton.RESET, 1, this);
			// The hide offset is minus two thirds of the reset button width; for example a
			// 96-pixel button gives -64, leaving a third of it visible.
			buttonsMaxShift = -btnReset.getWidth()/1.5f;

			btnExit = new SButton(SButton.EXIT, 2, this);
			btnHelp = new SButton(SButton.HELP, 3, this);
			btnMenu = new SButton(SButton.MENU, 4, this);
			btnNext = new SButton(Game.isRu() ? SButton.NEXT_RU : SButton.NEXT, 5, this);
			// btnNext starts two heights above the top edge, out of sight.
			btnNext.setPosition(AngleSurfaceView.roWidth / 2f - btnNext.getWidth() / 2f, -btnNext.getHeight()*2f);

			setButtonsPosition();

			addObject(btnReset);
			addObject(btnExit);
			addObject(btnHelp);
			addObject(btnNext);
			addObject(btnMenu);
			addObject(Game.mSplash);

			shouldStart = true;
		}
		super.surfaceChanged();
	}
	
	private void setButtonsPosition(){
		if (btnReset != null) {
			btnReset.setPosition(bshift, bshift);
			btnExit.setPosition(bshift, AngleSurfaceView.roHeight - btnExit.getHeight() - bshift);
			btnHelp.setPosition(AngleSurfaceView.roWidth - btnHelp.getWidth() - bshift, bshift);
			btnMenu.setPosition(AngleSurfaceView.roWidth - btnHelp.getWidth() - bshift, AngleSurfaceView.roHeight - btnMenu.getHeight() - bshift);
		}	
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// An open modal object gets the first chance at each touch.
		if (modal != null && ((ScreenObject)modal).onTouchEvent(event)){
			return true;
		}
			
		// A third pointer going down on one device, matched by its id, skips ahead: the right half
		// loads the next level, the left half loads the next level_info entry with the same second
		// number.
		if (event.getAction() == MotionEvent.ACTION_POINTER_3_DOWN && "-367037743830344198".equals(Game.DeviceID())) {
			if (event.getX() > AngleSurfaceView.roWidth/2){
				mField.loadNextLevelGo();
			}
			else{

				int[] lincur = mField.level_info[mField.mCurrentLevelId];
				for (int i = mField.mCurrentLevelId + 1; i < mField.level_info.length; i++) {

					int[] inf = mField.level_info[i];
					if (lincur[1] == inf[1]) {
						mField.loadLevel(i);
						break;
					}

				}
			}
		}
		
		// Children are tried from last added to first, so the topmost object takes the touch.
		for(int i = mChilds.length - 1; i >= 0; i--){
			if (mChilds[i] == null || !(mChilds[i] instanceof ScreenObject))
				continue;
			if (((ScreenObject)mChilds[i]).onTouchEvent(event))
				return true;
		}

		
		return false;
	}
	
	public GameAction getAction(){
		return mSingleAction;
	}

	public void setAction(GameAction action){
		synchronized(sync){
			mSingleAction = action;
		}
	}
	
	public boolean showTroll(){
		SharedPreferences settings = Game.Instance.getPreferences(Activity.MODE_PRIVATE);
		
		long lastShow = settings.getLong("last_troll_show", 0);
		// More than 60 seconds since last_troll_show sets trollShow to 5 and puts trollY at the
		// bottom edge.
		if (System.currentTimeMillis() - lastShow > 60000){
			trollShow = 5f;
			trollY = AngleSurfaceView.roHeight;	
			return true;
		}
		return false;
	}
	
	public void showButtons(){
		if (Settings.HIDE_BUTTONS && bshift < 0 && buttonShow <= 0){
			buttonShow = 1;
			btnShow = true;
			lastButtonClick = System.currentTimeMillis();
		}
	}
	
	public void showNextButton(boolean show) {		
		nb_show_hide = show;
		nb_pos = 1;
	}
	
	@Override
	public void step(float secondsElapsed) {

		if(nb_pos > 0) {
			nb_pos -= secondsElapsed;
			if(nb_pos < 0) nb_pos = 0;
			if(nb_show_hide) {
				// Sliding in moves y from -height at nb_pos 1 to 0 at nb_pos 0; sliding out runs
				// the other way.
				btnNext.y = btnNext.getHeight()*(1 - nb_pos) - btnNext.getHeight();
			} else {
				btnNext.y = btnNext.getHeight()*nb_pos - btnNext.getHeight();
			}
			doDraw = true;
		}


		if (Settings.HIDE_BUTTONS){
			// Shown buttons start hiding after 30 seconds without a button press.
			if (bshift == 0 && buttonShow <= 0 && System.currentTimeMillis() - lastButtonClick > 30000){
				btnShow = false;
				buttonShow = 1;
			}
			if (buttonShow > 0){
				// buttonShow drops by 2 per second, so a slide takes half a second; with
				// buttonsMaxShift -64 and buttonShow 0.5, bshift is -32 in either direction.
				buttonShow -= secondsElapsed*2;
				if (btnShow)
					bshift = buttonsMaxShift * buttonShow;
				else
					bshift = buttonsMaxShift * (1 - buttonShow);

				// Snapping to exact end values lets the bshift == 0 and bshift < 0 tests elsewhere
				// match.
				if (buttonShow <= 0){
					if (btnShow)
						bshift = 0;
					else
						bshift = buttonsMaxShift;
				}
				setButtonsPosition();
			}
		}

		synchronized(sync){
			showAdText -= secondsElapsed;
			if (showAdText < -120){
				showAdText = 10;
				doDraw = true;
			}
			
			if (mSingleAction == null){
				mSingleAction = GameAction.None;
				super.step(secondsElapsed);
				return;
			}
			
			// The first step only shows ToolWait and keeps the pending action for a later step.
			if (showWait){
				showWait = false;
				ToolWait.show();
				super.step(secondsElapsed);
				return;
			}
			
			// Actions requested before Game.Ready are dropped, not kept for later.
			if (!Game.Ready){
				mSingleAction = GameAction.None;
				super.step(secondsElapsed);
				return;				
			}
			
			switch(mSingleAction){
				case LoadLevel:
					loadState(); 

					SharedPreferences settings = Game.Instance.getPreferences(Activity.MODE_PRIVATE);
					int lvl = settings.getInt("current_level", 0);
					// force_load, written by the level list preference, overrides current_level
					// once and is reset to -1 before the level is loaded.
					int level = settings.getInt("force_load", -1);
	
					if (level > -1){
						SharedPreferences.Editor edit = settings.edit();
						edit.putInt("force_load", -1);
						edit.commit();
						lvl = mField.getLevel(level);
					}
					mField.loadLevel(lvl);
					ToolWait.hide();
					
					break;
				case CloseLevel:
					saveState();
					mField.clean();
					mField.loadLevel(0);
					ToolWait.hide();
					break;
			}
			mSingleAction = GameAction.None;
		}
		super.step(secondsElapsed);

	}

	public void showDialog(boolean show, String title, String message, String lButton, String rButton, DialogInterface.OnClickListener listener1, DialogInterface.OnClickListener listener2) {
		if (show){
			// Removing first keeps a single copy of mDialog attached when it is shown again with
			// new data.
			removeObject(mDialog);
			mDialog.setData(title, message, lButton, rButton, listener1, listener2);
			addObject(mDialog);
		}
		else
		{
			removeObject(mDialog);
		}
	}
	
	@Override
	public void itemPressed(int id, SButton button) {		
		lastButtonClick = System.currentTimeMillis();
		
		// While the corner buttons are hidden and not moving, a press with an id below 5 only
		// brings them back instead of acting.
		if (id < 5 && bshift < 0 && buttonShow <= 0){
			buttonShow = 1;
			btnShow = true;
			return;
		}
		
		switch(id)
		{
		case 1:
			mField.resetLevel();
			
			// Each reset within 500 ms of the previous one adds to count; when count reaches 100
			// quick repeats, the next level is loaded.
			if (System.currentTimeMillis() - lastClick < 500)
				count++;
			else
				count = 0;
			lastClick = System.currentTimeMillis();
			
			if (count >= 100){
				count = 0;
				mField.loadNextLevelGo();
			}
			
			break;
		case 2:
			addObject(mAboutDialog);
			break;
		case 3:
			if ( mField.mActualLevel != null){
				mField.mActualLevel.showHelp();
			}
			break;
		case 4:
			addObject(mCatalog);
			break;
		case 5:			
			hideNextButton();
			mField.loadNextLevelGo();
			break;
		default:
			
		}
	}

	public void hideNextButton() {
		nb_pos = 0f;
		// Hiding takes effect at once: it stops any slide and parks the button two heights above
		// the top.
		btnNext.y = -btnNext.getHeight()*2;
	}

	int count;
	long lastClick;
	
	public void destroy()
	{
		mField.destroy();
	}
	
	public void loadState()
	{
		mField.load();
	}
	
	public void saveState()
	{
		mField.save();
	}
}

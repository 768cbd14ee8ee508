/*
 * The title screen: a full-screen background, a flash strip, four text buttons, and an About panel
 * that replaces the buttons while shown. Each step places the buttons against the scaled screen
 * size. itemPressed acts on button ids 0, 1, 2 and 4: it starts a level load, opens
 * SettingsActivity, finishes the game activity, or shows About. Adding the screen starts a
 * background thread that sleeps in ten-minute loops until step sees the object dying.
 */
package com.obnevo.worldpuzzlefull;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;

import com.angle.AngleString;
import com.angle.AngleSurfaceView;

import javax.microedition.khronos.opengles.GL10;

public class SplashScreen extends ScreenObject implements IPressButton, Runnable{

	About mAboutDialog;
	private int mMargin = 20;
	SButton btnSettings;
	SButton btnExit;
	SButton btnStart;
	SButton btnAbout;
	int[] bFlash = {601,100,1,-100};
	float flashAlpha = 0;
	private float flashY = -100;
	Thread mMessageThread = null;
	AngleString aRankPlace;
	private Context mContext;
	private AngleSurfaceView mGLSurfaceView;
	private boolean interrupted = false;
	
	public SplashScreen(AngleSurfaceView glSurfaceView, Context cnt)
	{
		super();
		mGLSurfaceView = glSurfaceView;
		mContext = cnt;
		mAboutDialog = new About(glSurfaceView, cnt);
		btnStart = new SButton(0, 0, Game.r.getString(R.string.start_game), this, true, 0, 1, Game.mainFont, false);
		btnSettings = new SButton(0, 1, Game.r.getString(R.string.entstngs), this, true, 0, 1, Game.mainFont, false);
		btnExit = new SButton(0, 2, Game.r.getString(R.string.mnuexit), this, true, 0, 1, Game.mainFont, false);
		btnAbout = new SButton(0, 4, Game.r.getString(R.string.info), this, true, 0, 1, Game.mainFont, false);
		// The screen starts with the buttons attached and About detached.
		hideAbout();
	}
	
	public void hideAbout()
	{
		removeObject(mAboutDialog);
		addObject(btnStart);
		addObject(btnAbout);
		addObject(btnExit);
		addObject(btnSettings);
	}
	
	
	public void showAbout()
	{
		addObject(mAboutDialog);
		removeObject(btnStart);
		removeObject(btnAbout);
		removeObject(btnExit);
		removeObject(btnSettings);
	}

	@Override
	public void added() {
		// A new thread starts only when none is alive, so adding the screen again does not run two
		// threads.
		if(mMessageThread == null ||
				!mMessageThread.isAlive())
		{
			mMessageThread = new Thread(this);
			mMessageThread.start();
		}
	}
	
	@Override
	public void step(float secondsElapsed)
	{
		if(mDie)
			interrupted = true;
		// Settings and Exit sit in the bottom corners, mMargin from the edges; Start and About are
		// centred horizontally at heights of 540 and 630 scaled by rScaleY.
		btnSettings.x = mMargin;
		btnSettings.y = AngleSurfaceView.roHeight - mMargin - btnSettings.getHeight();
		btnExit.x = AngleSurfaceView.roWidth - mMargin - btnExit.getWidth();
		btnExit.y = AngleSurfaceView.roHeight - mMargin - btnExit.getHeight();
		btnStart.x = AngleSurfaceView.roWidth/2 - btnStart.getWidth()/2;
		btnStart.y = 540f * AngleSurfaceView.rScaleY;
		btnAbout.x = AngleSurfaceView.roWidth/2 - btnAbout.getWidth()/2;
		btnAbout.y = 630f * AngleSurfaceView.rScaleY;

		super.step(secondsElapsed);
	}

	@Override 
	public void draw(GL10 gl){
		gl.glColor4f(1, 1, 1, 1);
			G.draw(gl, new int[]{0,1024,600,-1024}, 0, 0, AngleSurfaceView.roWidth, AngleSurfaceView.roHeight);
			gl.glColor4f(1, 1, 1, flashAlpha);
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
			// Passing -bFlash[3] turns the negative fourth entry into a positive height.
			G.draw(gl, bFlash, 0, flashY, AngleSurfaceView.roWidth, -bFlash[3]);
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		super.draw(gl);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	public void itemPressed(int id, SButton b) {
		switch(id)
		{
			case 0:
					// Start is ignored while another game action is pending, so repeated taps
					// never queue a second load.
					if(Game.mPuzzleUI.getAction() == PuzzleUI.GameAction.None)
					{
						Game.mPuzzleUI.showWait = true;
						Game.mPuzzleUI.setAction(PuzzleUI.GameAction.LoadLevel);
					}
				break;
			case 1:
					Game.mSettingsRun = true;
					Intent intent = new Intent(mContext, SettingsActivity.class);
					mContext.startActivity(intent);
				break;
			case 2:
					Game.Instance.finish();
				break;
			case 4:
					this.showAbout();
				break;
		}
	}

	@Override
	public void run() {
		while (!interrupted) {
			try {
				// The loop checks interrupted only between sleeps, so after the screen dies the
				// thread can keep running for up to ten minutes.
				Thread.sleep(600000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


}

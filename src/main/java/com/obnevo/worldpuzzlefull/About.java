/*
 * Shows the about text over the whole screen with one button that finishes the activity. A release
 * that no child button takes closes the screen: through SplashScreen.hideAbout when a SplashScreen
 * holds it, otherwise by removing it from its parent.
 */
package com.obnevo.worldpuzzlefull;

import android.content.Context;
import android.view.MotionEvent;

import com.angle.AngleString;
import com.angle.AngleSurfaceView;

import javax.microedition.khronos.opengles.GL10;

/**
 * The about text over the whole screen, with a button that ends the game; a tap elsewhere closes
 * it.
 */
public class About extends ScreenObject implements IPressButton {
	private final AngleString mText;
	private final SButton mExit;

	public About(AngleSurfaceView view, Context context) {
		mText = new AngleString(Game.mainFont, Game.r.getString(R.string.about), 0, 0, 1);
		mExit = new SButton(0, 0, Game.r.getString(R.string.mnuexit), this, true, 0, 1, Game.mainFont, false);
		addObject(mExit);
	}

	@Override
	public void added() {
		float w = AngleSurfaceView.roWidth, h = AngleSurfaceView.roHeight;
		setBounds(0, 0, w, h);
		mText.mPosition.set(w / 2, h / 4);
		// The button is centred across the width by subtracting half its width, and sits three
		// quarters of the way down.
		mExit.setPosition(w / 2 - mExit.getWidth() / 2, h * 3 / 4);
	}

	@Override
	public void itemPressed(int id, SButton button) {
		Game.Instance.finish();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!super.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP) {
			if (getParent() instanceof SplashScreen)
				((SplashScreen) getParent()).hideAbout();
			else
				getParent().removeObject(this);
		}
		// Every touch is consumed, so nothing under this screen reacts while it shows.
		return true;
	}

	@Override
	public void draw(GL10 gl) {
		doDraw = false;
		mText.draw(gl);
		super.draw(gl);
	}
}

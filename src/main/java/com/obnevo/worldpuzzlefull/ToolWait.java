package com.obnevo.worldpuzzlefull;

import android.content.Context;
import android.view.MotionEvent;

import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.angle.AngleUI;

import javax.microedition.khronos.opengles.GL10;

/**
 * The wait text, or a prompt: a button in the middle of the screen that calls its listener once.
 * While a prompt shows it gets the touches first and keeps those on its button.
 */
public class ToolWait extends ScreenObject implements IPressButton {
	public static ToolWait mInstance;
	private AngleUI mUI;
	private AngleString mText;
	private SButton mButton;
	private IPressButton mListener;

	public static void init(AngleSurfaceView view, Context context, AngleUI ui) {
		mInstance = new ToolWait();
		mInstance.mUI = ui;
		mInstance.setVisible(false);
	}

	public static void show() {
		mInstance.set(Game.r.getString(R.string.wait), null);
	}

	/** The prompt: a button labelled text, with text2 under it. */
	public static void show(String text, String text2, float seconds, IPressButton listener) {
		mInstance.set(text2, new SButton(0, 0, text, mInstance, true, 0, 1, Game.mainFont, false));
		mInstance.mListener = listener;
	}

	public static void hide() {
		mInstance.setVisible(false);
		mInstance.mUI.modal = null;
	}

	private void set(String text, SButton button) {
		if (mButton != null)
			removeObject(mButton);
		mButton = button;
		mText = text == null ? null : new AngleString(Game.mainFont, text, AngleSurfaceView.roWidth / 2, AngleSurfaceView.roHeight / 2, 1);
		if (button != null) {
			button.setPosition(AngleSurfaceView.roWidth / 2f - button.getWidth() / 2f,
					AngleSurfaceView.roHeight / 2f - button.getHeight());
			addObject(button);
		}
		mUI.modal = button != null ? this : null;
		setVisible(true);
	}

	@Override
	public void itemPressed(int id, SButton button) {
		IPressButton listener = mListener;
		mListener = null;
		hide();
		if (listener != null)
			listener.itemPressed(id, button);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return isVisible() && super.onTouchEvent(event);
	}

	@Override
	public void draw(GL10 gl) {
		doDraw = false;
		if (!isVisible())
			return;
		if (mText != null)
			mText.draw(gl);
		super.draw(gl);
	}
}

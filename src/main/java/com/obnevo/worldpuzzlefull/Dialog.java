/*
 * Holds a title, a message and up to two buttons, all set by setData. setData must run before the
 * dialog is added, since added and draw read the title and message. A press hides the dialog
 * through PuzzleUI.showDialog, then calls the listener that matches the button's id: 0 for the
 * left button and 1 for the right.
 */
package com.obnevo.worldpuzzlefull;

import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;

import com.angle.AngleString;
import com.angle.AngleSurfaceView;

import javax.microedition.khronos.opengles.GL10;

/**
 * The in-game dialog: a title, a message and a button for each label given. A press closes it and
 * calls that button's listener. It takes every touch while it shows.
 */
public class Dialog extends ScreenObject implements IPressButton {
	private final PuzzleUI mUI;
	private AngleString mTitle;
	private AngleString mMessage;
	private SButton mLeft;
	private SButton mRight;
	private DialogInterface.OnClickListener mListener1;
	private DialogInterface.OnClickListener mListener2;

	public Dialog(AngleSurfaceView view, Context context, PuzzleUI ui) {
		mUI = ui;
	}

	public void setData(String title, String message, String leftLabel, String rightLabel,
			DialogInterface.OnClickListener listener1, DialogInterface.OnClickListener listener2) {
		// Buttons from an earlier setData are detached, so a reused dialog never keeps stale
		// buttons.
		if (mLeft != null)
			removeObject(mLeft);
		if (mRight != null)
			removeObject(mRight);
		mTitle = new AngleString(Game.mainFont, title, 0, 0, 1);
		mMessage = new AngleString(Game.mainFont, message, 0, 0, 1);
		mLeft = leftLabel == null ? null : new SButton(0, 0, leftLabel, this, true, 0, 1, Game.mainFont, false);
		mRight = rightLabel == null ? null : new SButton(0, 1, rightLabel, this, true, 0, 1, Game.mainFont, false);
		mListener1 = listener1;
		mListener2 = listener2;
	}

	@Override
	public void added() {
		float w = AngleSurfaceView.roWidth, h = AngleSurfaceView.roHeight;
		setBounds(0, 0, w, h);
		mTitle.mPosition.set(w / 2, h / 5);
		mMessage.mPosition.set(w / 2, h / 3);
		if (mLeft != null) {
			// A lone button is centred; two buttons are centred at a third and at two thirds of
			// the width, so on an 800 pixel screen their centres land near 267 and 533.
			mLeft.setPosition((mRight == null ? w / 2 : w / 3) - mLeft.getWidth() / 2, h * 3 / 4);
			addObject(mLeft);
		}
		if (mRight != null) {
			mRight.setPosition((mLeft == null ? w / 2 : w * 2 / 3) - mRight.getWidth() / 2, h * 3 / 4);
			addObject(mRight);
		}
	}

	@Override
	public void itemPressed(int id, SButton button) {
		// The dialog is hidden before the listener runs, so a listener that opens another dialog
		// is not undone by this press.
		mUI.showDialog(false, null, null, null, null, null, null);
		DialogInterface.OnClickListener listener = id == 0 ? mListener1 : mListener2;
		if (listener != null)
			listener.onClick(null, id == 0 ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		return true;
	}

	@Override
	public void draw(GL10 gl) {
		doDraw = false;
		mTitle.draw(gl);
		mMessage.draw(gl);
		super.draw(gl);
	}
}

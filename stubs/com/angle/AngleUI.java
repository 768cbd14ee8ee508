// Stand-in for the Angle engine's AngleUI: the root object of a screen, fed by AngleSurfaceView.
package com.angle;

import android.view.KeyEvent;
import android.view.MotionEvent;

public class AngleUI extends AngleObject {
	public AngleActivity mActivity;
	/** The object that gets touches first. */
	public AngleObject modal;

	public AngleUI(AngleActivity activity) {
		mActivity = activity;
	}

	public void surfaceChanged() {
		doDraw = true;
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		return false;
	}

	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
}

// Stand-in for the Angle engine's AngleActivity: holds the surface view and its UI, and hands key
// events to the UI.
package com.angle;

import android.app.Activity;
import android.view.KeyEvent;

public class AngleActivity extends Activity {
	public AngleSurfaceView mGLSurfaceView;
	public AngleUI mCurrentUI;

	public void setUI(AngleUI ui) {
		mCurrentUI = ui;
		mGLSurfaceView.setUI(ui);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (mCurrentUI != null && mCurrentUI.dispatchKeyEvent(event))
			return true;
		return super.dispatchKeyEvent(event);
	}
}

// Stand-in for the Angle engine's AngleSurfaceView: a plain View instead of a GL surface. A frame
// loop on the main looper steps the UI and, when it has something to draw, draws it with a GL10
// that does nothing; touches go to the UI. Nothing is drawn: a screen is known by its objects.
package com.angle;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class AngleSurfaceView extends View {
	/** The size the UI is designed for; rScaleX and rScaleY turn it into the surface's. */
	public static final float DESIGN_WIDTH = 1280, DESIGN_HEIGHT = 800;
	private static final long FRAME_MILLIS = 33;

	public static int roWidth;
	public static int roHeight;
	public static float rScaleX = 1;
	public static float rScaleY = 1;

	private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class, GL11.class, GL11Ext.class },
			(proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE
					: method.getReturnType() == int.class ? Integer.valueOf(0) : null);

	private final AngleTextureEngine mTextureEngine;
	private AngleUI mUI;
	private long mLastFrame;

	private final Runnable mFrame = new Runnable() {
		@Override
		public void run() {
			long now = SystemClock.uptimeMillis();
			if (mUI != null) {
				mUI.step((now - mLastFrame) / 1000f);
				if (mUI.hasDraw())
					mUI.draw(GL);
			}
			mLastFrame = now;
			postDelayed(this, FRAME_MILLIS);
		}
	};

	public AngleSurfaceView(Context context) {
		super(context);
		mTextureEngine = new AngleTextureEngine(context.getResources());
	}

	public AngleTextureEngine getTextureEngine() {
		return mTextureEngine;
	}

	public void setUI(AngleUI ui) {
		mUI = ui;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mLastFrame = SystemClock.uptimeMillis();
		post(mFrame);
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(mFrame);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		roWidth = w;
		roHeight = h;
		rScaleX = w / DESIGN_WIDTH;
		rScaleY = h / DESIGN_HEIGHT;
		if (mUI != null)
			mUI.surfaceChanged();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mUI != null)
			mUI.onTouchEvent(event);
		return true;
	}
}

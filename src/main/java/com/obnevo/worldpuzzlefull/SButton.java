/*
 * A touchable on-screen button that can show an image area, a text label, or both. It reports a
 * release inside its bounds to an IPressButton listener, together with its id. Touch handling only
 * sets scaleStep. Each step call then applies it, so the button grows to 1.1 while held and
 * shrinks back to 1. Fade-in, faded removal, timed removal and blinking all act through
 * alphaBlink, and draw reads both scale and alphaBlink. init derives the unscaled size from the
 * array or from the measured text.
 */
package com.obnevo.worldpuzzlefull;

import android.view.MotionEvent;

import com.angle.AngleFont;
import com.angle.AngleString;
import com.angle.AngleSurfaceView;

import javax.microedition.khronos.opengles.GL10;

public class SButton extends ScreenObject{
	
	boolean hookEvent = false;
	AngleString aText;
	public boolean drawLight;
	
	/**
	 * Each array holds four ints; init takes the absolute third and fourth values as width and
	 * height, so the negative fourth entry still gives a positive height.
	 */
	public static int RESET[]	= new int[]{0,	 128, 127, -128};
	public static int EXIT[]	= new int[]{128, 128, 128, -128};
	public static int HELP[]	= new int[]{256, 128, 128, -128};
	public static int MENU[]	= new int[]{384, 128, 127, -127};
	public static int NEXT[]	= new int[]{0,	 687, 335, -95};
	public static int NEXT_RU[]	= new int[]{0,	 799, 335, -95};
	int[] btn;

	/**
	 * Time in milliseconds of the last release inside the bounds.
	 */
	private long mPressDelay;
	int[] solidRect = {1,1,1,-1};
	float mBaseScale = 1;
	float mTextScale = 1;
	/**
	 * added() resets these to 1 and 0; without it, step would move the scale from 0.8 to 1.0 and
	 * then clamp it at 1.1.
	 */
	float scale = 0.8f;
	float scaleStep = 0.2f;
	
	int id;
	IPressButton pressListener;
	float mSlowRemoveSpeed = 0;
	float mSlowRemoveTime = 0;
	private boolean mBlinking;
	float alphaBlink = 1;
	float alphaBlinkStep = 0.05f;
	float alphaMod = 1.0f;
	public boolean noTextScale = false;
	public int vAlign = 1;
	int texture = 0;
	
	/**
	 * A non-zero blinking starts the button transparent and fades it in by 1/blinking per step (20
	 * gives 0.05, reaching 1 after about 20 steps), unless added() clears the fade.
	 */
	public SButton(int type, int i, String string, IPressButton p, boolean drawlight, int blinking, float scale, AngleFont af, boolean noscale){
		pressListener = p;
		drawLight = drawlight;
		id = i;
		noTextScale = noscale;
		mTextScale = scale;
		if(string!=null)
			aText = new AngleString(af, string, 0, 0, 1);
		if(blinking!=0)
		{
			alphaBlink = 0;
			mSlowRemoveSpeed = (float)1/blinking;
		}
		init();
	}
	
	public SButton(int[] b, int i, IPressButton p){
		pressListener = p;
		drawLight = true;
		id = i;
		btn = b;
		init();
	}

	public SButton(int[] b, int i, IPressButton p, int texture){
		this.texture = texture;
		pressListener = p;
		drawLight = true;
		id = i;
		btn = b;
		init();
	}
	
	public SButton(int[] b, int i, String string, int valig, IPressButton p){
		pressListener = p;
		drawLight = true;
		id = i;
		btn = b;
		this.vAlign = valig;
		if(string!=null)
		{
			aText = new AngleString(Game.mainFont, string, 0, 0, 1);
			aText.color(0, 0, 0, 0.8f);
			aText.setScale(0.8f);
		}
		init();
	}
	
	@Override
	public void draw(GL10 gl) {		
		// A hidden button skips its own drawing but still calls the base draw.
		if(!isVisible())
		 {
			super.draw(gl);
			return;
		}
		if(texture == 0)
		{
			G.bindTexture(Game.mUITexture, gl, GL10.GL_LINEAR);
		}else
			if(texture == 1)
			{
				G.bindTexture(Game.mUITexture2_1, gl, GL10.GL_LINEAR);
			}
		// The scaled box is centred on the unscaled one: at scale 1.1, a 100-wide button draws 110
		// wide, starting 5 left of x.
		float nw = getWidth() * scale;
		float nh = getHeight() * scale;
		float px = getWidth()/2 - nw/2;
		float py = getHeight()/2 - nh/2;
		gl.glColor4f(1, 1, 1, alphaBlink * alphaMod);
		// This blend change applies only when fully opaque, and the identical check after the text
		// restores the standard alpha blend, so the GL state is left as it was found.
		if(drawLight && alphaBlink == 1)
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		if(btn!=null)
			G.draw(gl, btn, px + x, py + y, nw, nh);
		if(aText!= null)
		{
			aText.mAlpha = alphaBlink * alphaMod;
			aText.mPosition.mX = x + getWidth()/2;
			// With any vAlign other than 0, 1 or 2, the label keeps its previous Y position.
			switch(vAlign)
			{
			case 0:
				aText.mPosition.mY = y;
				break;
			case 1:
				aText.mPosition.mY = y + (getHeight()/2 - aText.getHeight()/2);
				break;
			case 2:
				aText.mPosition.mY = y + getHeight();
				break;
			}
			aText.draw(gl);
		}
		if(drawLight && alphaBlink == 1)
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		doDraw = false;
		super.draw(gl);
	}
	
	@Override
	public void added() {
		// Being added cancels any fade, timed removal and press animation, and shows the button
		// opaque at scale 1.
		scale = 1.0f;
		scaleStep = 0;
		alphaBlink = 1;
		mSlowRemoveSpeed = 0;
		mSlowRemoveTime = 0;
		super.added();
	}
	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Hidden or fully transparent buttons, including a blinking one at its low point, take no
		// touches.
		if(isVisible() && alphaBlink != 0 )
		{
		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			// A down event with no listener or outside the bounds returns false; inside, the
			// button starts growing and captures the gesture.
			if(pressListener != null && event.getX()>=x && event.getX()<=x+getWidth() && event.getY()>=y && event.getY()<=y+getHeight())
			{
				scaleStep = 0.02f;
				hookEvent = true;
			}
			else
				return false;
		}else
			if(hookEvent && event.getAction()==MotionEvent.ACTION_UP)
			{
				scaleStep = -0.02f;
				hookEvent = false;
				if(pressListener != null)
				{
					if(in(event.getX(),event.getY()))
					{
						// ignore presses within 100 ms of the previous one
						if(System.currentTimeMillis() - mPressDelay>100)
						{
							// The press fires only when no fade or timed removal is running and
							// the button still has a parent, so a button being removed never
							// reports a press.
							if(mSlowRemoveSpeed == 0 && mSlowRemoveTime == 0)
							{
								if(getParent()!=null)
								{
									DBUtil.mLastErrInfo = "SButton Press: " + ((aText!=null)?aText.mString:id);
									pressListener.itemPressed(id, this);
								}
							}
						}
						// The time is stamped even for a skipped press, so rapid taps keep pushing
						// the 100 ms window forward.
						mPressDelay = System.currentTimeMillis();
						
					}
				}
				return true;
			}else if(hookEvent && event.getAction()==MotionEvent.ACTION_MOVE)
			{
				// Moving back inside restarts growth from rest size; moving out while fully grown
				// starts the shrink.
				if(in(event.getX(),event.getY()) && scale<=1 && scaleStep==0)
					scaleStep = 0.02f;
				else
				if(!in(event.getX(),event.getY()) && scale>=1.1 && scaleStep==0)
					scaleStep = -0.02f;
			}
		return hookEvent;
		}
		return false;
	}

	@Override
	public float getWidth() {
		return this.width * mBaseScale * AngleSurfaceView.rScaleX;
	}

	@Override
	public float getHeight() {
		return this.height * mBaseScale * AngleSurfaceView.rScaleY;
	}


	@Override
	public void step(float passed) {
		if(!isVisible())
		{
			super.step(passed);
			return;
		}
		if(width == 0)
			init();
		// A negative speed fades the button out and removes it from its parent at zero (remove(10)
		// takes about ten steps); a positive speed fades it in and stops at 1.
		if(mSlowRemoveSpeed !=0)
		{
			alphaBlink += mSlowRemoveSpeed;
			if(alphaBlink<=0 && mSlowRemoveSpeed <0)
			{
				if(getParent() != null)
					getParent().removeObject(this);
			}else
			if(alphaBlink>=1 && alphaBlink >0)
			{
				mSlowRemoveSpeed = 0;
			}
			doDraw = true;
		}else
		if(mSlowRemoveTime>0)
		{
			// The countdown runs only while no fade is active, and it uses the elapsed value
			// passed to step.
			mSlowRemoveTime -= passed;
			if(mSlowRemoveTime<=0)
			{
				mSlowRemoveTime = 0;
				getParent().removeObject(this);
			}
		}else
		if(mBlinking)
		{
			// The alpha bounces between 0 and 1 by 0.05 per step, taking about 20 steps each way.
			alphaBlink += alphaBlinkStep;
			if(alphaBlink>1)
			{
				alphaBlink = 1;
				alphaBlinkStep = -alphaBlinkStep;
			}else
			if(alphaBlink<0)
			{
				alphaBlink = 0;
				alphaBlinkStep = -alphaBlinkStep;
			}
			doDraw = true;
		}
		// The press animation clamps the scale to the range 1 to 1.1 and stops once it reaches
		// either end.
		if(scaleStep != 0)
		{
			scale += scaleStep;
			if(scale>1.1)
			{
				scaleStep = 0;
				scale = 1.1f;
			}
			if(scale<1)
			{
				scaleStep = 0;
				scale = 1;
			}
			doDraw = true;
			super.step(passed);
			return;
		}
		super.step(passed);
	}
	
	public void init()
	{
		// The array size takes precedence over the text size; with neither, width and height keep
		// their previous values.
		if(btn!=null)
		{
			width = Math.abs(btn[2]);
			height = Math.abs(btn[3]);
		}else
		if(aText!=null)
		{
			// Dividing by rScaleX and rScaleY cancels the multiplication in getWidth and
			// getHeight, so the text keeps its measured size.
			width = aText.getWidth()/(noTextScale?AngleSurfaceView.rScaleX:1);
			height = aText.getHeight()/(noTextScale?AngleSurfaceView.rScaleY:1);
		}
	}
	
	/**
	 * Only a button built with a label can change its text; the size is then measured again from
	 * the new string.
	 */
	public void setText(String t)
	{
		if(aText!=null)
		{
			aText.set(t);
			init();
			doDraw = true;
		}
	}
	
	public void remove(int speedSteps)
	{
		if(getParent()!=null)
		{
			// speedSteps is the number of step calls the fade-out takes; nothing happens without a
			// parent.
			mSlowRemoveSpeed = -1/(float)speedSteps;
			alphaBlink = 1;
		}
	}
	
	public void removeAfter(float seconds)
	{
		if(getParent()!=null)
		{
			// The seconds are counted down by the passed value that step receives.
			mSlowRemoveTime = seconds;
			alphaBlink = 1;
		}
	}
	
	public void setBlink(boolean blink)
	{
		// Blinking runs only while no fade or timed removal is active, because step checks those
		// first.
		mBlinking = blink;
	}
}

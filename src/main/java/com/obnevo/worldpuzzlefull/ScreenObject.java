/*
 * A positioned, sized node in the Angle object tree that routes touches to its visible children. A
 * down event goes to the topmost visible ScreenObject child whose box contains it. That child then
 * receives every later event of the gesture, until an up event clears the capture. The isVisible
 * flag gates drawing, the hit test on children, and the touch handling of subclasses such as
 * SButton.
 */
package com.obnevo.worldpuzzlefull;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.angle.AngleObject;

import javax.microedition.khronos.opengles.GL10;

public class ScreenObject extends AngleObject{

	public float x;
	public float y;
	protected float width,height;
	ScreenObject eReceiver;
	private boolean isVisible = true;
	
	@Override
	public boolean hasDraw() {
		// A child holding the touch capture keeps this node drawing, but only while it is visible.
		return isVisible && (eReceiver!=null || super.hasDraw());
	}
	
	@Override
	public void draw(GL10 gl)
	{
		super.draw(gl);
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		if(eReceiver !=null)
		{
			boolean handled = false;
			if(event.getAction()==MotionEvent.ACTION_UP)
			{
			 // The up event is still delivered before the capture is cleared, so the child can
			 // complete its press.
			 handled = eReceiver.onTouchEvent( event);
			 eReceiver = null;
			}
			else
			 handled = eReceiver.onTouchEvent( event);
			
			return handled;
		}
		if(event.getAction() == MotionEvent.ACTION_DOWN)
			for(int i = mChilds.length-1; i>=0 ; i--){
			if(mChilds[i] instanceof ScreenObject && ((ScreenObject)mChilds[i]).isVisible()){
				ScreenObject so = (ScreenObject)mChilds[i];
				if(event.getX()>=so.x && event.getX()<=so.x+so.getWidth() &&
						event.getY()>=so.y && event.getY()<=so.y+so.getHeight()){
					eReceiver = so;
					return so.onTouchEvent( event);
				}
			}
		}
		return false;
	}
	
	public boolean in(float x, float y){
		return(x>=this.x)&&(x<=this.x+getWidth())&&(y>=this.y)&&(y<=this.y+getHeight());
	}
	public boolean keyPressed(KeyEvent ev)
	{
		return false;
	}

	public float getWidth()
	{
		return width;
	}

	public float getHeight()
	{
		return height;
	}
	
	public void setVisible(boolean vis)
	{
		isVisible = vis;
		doDraw = true;
	}
	
	public boolean isVisible()
	{
		return isVisible;
	}
	
	public void setBounds(float l, float t, float w, float h)
	{
		x = l;
		y = t;
		width = w;
		height = h;
		doDraw = true;
	}
	
	public void setPosition(float l, float t)
	{
		x = l;
		y = t;
		doDraw = true;
	}
	
}

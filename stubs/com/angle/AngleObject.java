// Stand-in for the Angle engine's AngleObject, written from this project's calls: a node of the
// object tree that steps and draws its children.
package com.angle;

import javax.microedition.khronos.opengles.GL10;

public class AngleObject {
	/** Children in drawing order; replaced, never changed in place, so a loop over it is safe. */
	public AngleObject[] mChilds = new AngleObject[0];
	public boolean doDraw = true;
	/** Set to have the parent remove this object after its next step. */
	public boolean mDie;
	private AngleObject mParent;

	public AngleObject addObject(AngleObject obj) {
		AngleObject[] childs = java.util.Arrays.copyOf(mChilds, mChilds.length + 1);
		childs[mChilds.length] = obj;
		mChilds = childs;
		obj.mParent = this;
		obj.mDie = false;
		obj.added();
		return obj;
	}

	public void removeObject(AngleObject obj) {
		for (int i = 0; i < mChilds.length; i++)
			if (mChilds[i] == obj) {
				AngleObject[] childs = new AngleObject[mChilds.length - 1];
				System.arraycopy(mChilds, 0, childs, 0, i);
				System.arraycopy(mChilds, i + 1, childs, i, childs.length - i);
				mChilds = childs;
				obj.mParent = null;
				doDraw = true;
				return;
			}
	}

	public AngleObject getParent() {
		return mParent;
	}

	public void added() {
	}

	public void step(float secondsElapsed) {
		for (AngleObject child : mChilds) {
			child.step(secondsElapsed);
			if (child.mDie)
				removeObject(child);
		}
	}

	public boolean hasDraw() {
		if (doDraw)
			return true;
		for (AngleObject child : mChilds)
			if (child.hasDraw())
				return true;
		return false;
	}

	public void draw(GL10 gl) {
		for (AngleObject child : mChilds)
			child.draw(gl);
	}
}

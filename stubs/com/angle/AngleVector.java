// Stand-in for the Angle engine's AngleVector: a 2D point.
package com.angle;

public class AngleVector {
	public float mX;
	public float mY;

	public AngleVector() {
	}

	public AngleVector(float x, float y) {
		set(x, y);
	}

	public void set(float x, float y) {
		mX = x;
		mY = y;
	}
}

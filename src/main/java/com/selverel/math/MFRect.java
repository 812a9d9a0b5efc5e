/*
 * A mutable float rectangle stored as origin plus size, with derived right and bottom edges.
 */
package com.selverel.math;

public class MFRect {
	public float x, y, width, height;

	public float right() {
		return x + width;
	}

	public float bottom() {
		return y + height;
	}
}

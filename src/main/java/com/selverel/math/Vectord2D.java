/*
 * A mutable double 2D vector; the second constructor copies another vector's coordinates.
 */
package com.selverel.math;

public class Vectord2D {
	public double x, y;

	public Vectord2D(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public Vectord2D(Vectord2D v) {
		this(v.x, v.y);
	}
}

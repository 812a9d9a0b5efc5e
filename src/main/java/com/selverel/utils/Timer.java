/*
 * A stopwatch on System.nanoTime, which doesn't follow wall-clock changes; calling start again
 * resets the origin.
 */
package com.selverel.utils;

/**
 * Measures elapsed time; it starts when it is made.
 */
public class Timer {
	private long startNanos;

	public Timer() {
		start();
	}

	public void start() {
		startNanos = System.nanoTime();
	}

	/** Seconds since the last start. */
	public double seconds() {
		// For example, 1.5e9 ns elapsed gives 1.5.
		return (System.nanoTime() - startNanos) / 1e9;
	}
}

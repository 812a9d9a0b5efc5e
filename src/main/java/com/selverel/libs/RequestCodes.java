/*
 * Counts up from 0x100; synchronized so two callers never get the same code.
 */
package com.selverel.libs;

/**
 * Hands out activity request codes that no two callers share.
 */
public class RequestCodes {
	private static int next = 0x100;

	public static synchronized int nextCode() {
		return next++;
	}
}

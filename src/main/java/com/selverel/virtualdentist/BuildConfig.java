package com.selverel.virtualdentist;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}

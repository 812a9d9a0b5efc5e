// Stand-in for the legacy AdMob SDK (not served by any registry): banner sizes in dp (-1 = full width).
package com.google.ads;

public class AdSize {
	/**
	 * Height fixed at 50 dp here; real smart banners vary with the screen.
	 */
	public static final AdSize SMART_BANNER = new AdSize(-1, 50);

	public final int width, height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}

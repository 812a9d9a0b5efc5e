/*
 * Java bridge to the native image routines. The static block loads the native library through
 * JNIHelper when the class is first used. init is public, so Application triggers the same load at
 * startup. Every other method is native and takes Bitmaps and numeric parameters, with its body in
 * that library.
 */
package com.selverel.virtualdentistshare;

import android.graphics.Bitmap;

import com.selverel.libs.nativelink.JNIHelper;

public class DentistJNI {
	
	static{
		init();
	}
	
	public static void init(){
		JNIHelper.smartLoadLibrary("selverel");
	}
	
	public native static void boxBlurNative(Bitmap input, int radius);
	public native static int getPixel(Bitmap colorMask, int x, int y);
	public native static int samplePixelAtY(float x, int y, float height);
	
	public native static void getTeethMaskForAmount(Bitmap colorMask, Bitmap gumMask, Bitmap teethMask, Bitmap resultMask, float amount);
	
	public native static void bleachGums(Bitmap photo, Bitmap teethMask, Bitmap gumMask, Bitmap result, float gumMaskThreshold);
	public native static void whitenTeeth(Bitmap photo, Bitmap teethMask, Bitmap result, float amount);
	public native static void reshapeGums(Bitmap photo, Bitmap gumMask, Bitmap result, float amount);
	
	
	public native static void copyPixels(Bitmap src, Bitmap dst);
	
	
}

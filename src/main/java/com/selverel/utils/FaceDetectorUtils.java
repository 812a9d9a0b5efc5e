/*
 * Finds faces with Android's FaceDetector and turns each into a pixel rectangle sized from the eye
 * distance. Every search runs through faceDetect(Bitmap,int), which builds an even-width RGB_565
 * copy (the form the detector needs), searches it and then recycles that copy, so the caller's
 * bitmap is left untouched. findFaceBox and findAllFaces map results through MFRectFromFaceBox,
 * and drawBox outlines a rectangle on a bitmap.
 */
package com.selverel.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.media.FaceDetector.Face;

import com.selverel.math.MFRect;

public class FaceDetectorUtils
{
	static public Bitmap getSuitableBitmap(Bitmap bmp) {
		Bitmap	bmp565;// make sure we have 565 bmp and even width
		// An odd width is cropped by one column: a 101-pixel-wide image is drawn into a 100-wide
		// RGB_565 bitmap, which drops its right edge.
		if ((bmp.getWidth() & 1) == 1) {
			int width = bmp.getWidth() - 1;
			bmp565 = Bitmap.createBitmap(width, bmp.getHeight(),
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bmp565);
			canvas.drawBitmap(bmp, 0, 0, null);
		} else {
			bmp565 = bmp.copy(Bitmap.Config.RGB_565, true);
		}
		return bmp565;
	}

	static public Face[] faceDetect(Bitmap bmp, int maxFaces)
	{
		Bitmap bmp565 = getSuitableBitmap(bmp);

		FaceDetector fd = new FaceDetector(bmp565.getWidth(),
				bmp565.getHeight(), maxFaces);
		Face[] faces = new Face[maxFaces];
		// Results fill the array from index 0, so trimming to the found count leaves no null
		// entries; no face at all gives null instead of an empty array.
		int found = fd.findFaces(bmp565, faces);
		bmp565.recycle();

		if		(found == 0)
			faces = null;
		else if	(maxFaces != found) {
			Face[] foundFaces = new Face[found];
			for(int i = 0;i < found;++i)
				foundFaces[i] = faces[i];
			faces = foundFaces;
		}

		return faces;
	}

	static public Face faceDetect(Bitmap bmp)
	{
		Face[] faces = faceDetect(bmp, 1);
		return faces != null ? faces[0] : null;
	}

	static public MFRect findFaceBox(Bitmap bmp)
	{
		Face face 	= faceDetect(bmp);
		MFRect fbox	= MFRectFromFaceBox(face);

		return fbox;// rect in PIXELS!
	}

	static public MFRect[] findAllFaces(Bitmap bmp)
	{
		Face[] faces = faceDetect(bmp, 64);
		MFRect[] faceboxes;
		if		(faces == null)
			faceboxes = null;
		else {
			int N = faces.length;
			faceboxes = new MFRect[N];
			for(int i = 0;i < N;++i)
				faceboxes[i] = MFRectFromFaceBox(faces[i]);
		}
		return faceboxes;// rects in PIXELS!
	}

	public static MFRect MFRectFromFaceBox(Face face)
	{
		MFRect fbox;
		if (face == null)
			fbox = null;
		else {
			fbox = new MFRect();

			PointF midPos = new PointF();
			face.getMidPoint(midPos);
			float ed = face.eyesDistance();

			// face box derived from the eye distance, 3:4 aspect
			float w = ed * 1.6f;
			// Example: eye distance 50 and midpoint (100,120) give width 80, x 60, y 85 and height
			// about 106.7.
			fbox.x = midPos.x - w * 1.f/2.f;
			fbox.y = midPos.y - ed * .7f;
			fbox.width = w;
			fbox.height = fbox.width * 4f/3f;
		}

		return fbox;// rect in PIXELS!
	}

	public static void drawBox(Bitmap bmp, MFRect fbox)
	{
		// The canvas draws into bmp itself, so bmp must be mutable.
		Canvas canvas = new Canvas(bmp);

		Paint paint = new Paint();
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(2);
		// ARGB colour, semi-transparent green.
		paint.setColor(0x7700FF00);

		canvas.drawRect(fbox.x, fbox.y, fbox.right(), fbox.bottom(), paint);
	}

}

/*
 * Draws a horizontal strip split into equal-width parts. Each part gets the normal background
 * drawable, except the one selected part, which gets the highlighted one. Thin separator bars are
 * then drawn between neighbouring parts. Part edges are cached in xStarts, which setParts and
 * bounds changes recompute, and the drawable level picks the highlighted part.
 */
package com.selverel.libs.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.selverel.utils.DeviceInfo;

public class SeparatorDrawable extends Drawable {
int parts=0;
int selectedPart=0;
Drawable bgNormal,bgHighlighted;
Paint paint;
Rect rect;

/**
 * Separator bars default to opaque black and one dp wide; the xStarts and width field initializers
 * run before this body, so the width set here is kept.
 */
public SeparatorDrawable() {
  paint=new Paint();
  rect=new Rect();
  setColor(0xff000000);  
  width=DeviceInfo.dpToPixels(1);
}
public SeparatorDrawable(int nParts) {
  this();
  setParts(nParts);
}
public SeparatorDrawable(Drawable bgn,Drawable bgh,int nParts) {
  this(nParts);
  setBgNormal(bgn);
  setBgHighlighted(bgh);
}
public SeparatorDrawable(Resources r,Bitmap bgn,Bitmap bgh,int nParts) {
  this(nParts);
  setBgNormal(r,bgn);
  setBgHighlighted(r,bgh);
}
 
public void setBgNormal(Resources r,Bitmap bmp) {
  setBgNormal(new BitmapDrawable(r,bmp));
}
public void setBgHighlighted(Resources r,Bitmap bmp) {
  setBgHighlighted(new BitmapDrawable(r,bmp));
}
public void setBgNormal(Drawable d) {
  bgNormal=d;
  invalidateSelf();
}
public void setBgHighlighted(Drawable d) {
  bgHighlighted=d;
  invalidateSelf();
}
/**
 * xStarts gets parts+1 entries so it also holds the edge past the last part; with zero parts the
 * draw loop paints nothing.
 */
public void setParts(int nParts) {
  if (nParts!=parts) {
    parts=nParts;
    xStarts=new int[parts+1];
    updateStarts();
    invalidateSelf();
  }
}
int[] xStarts=new int[1];
int width;
/**
 * With bounds left 0, width 100 and 3 parts, the edges are round(0)=0, round(33.3)=33 and
 * round(66.7)=67, and the closing edge is b.right+1=101.
 */
void updateStarts() {
  Rect b=getBounds();
  for (int part=0;part<parts;++part)
    xStarts[part]=(int)Math.round(b.left+(double)part*b.width()/parts);
  xStarts[parts]=b.right+1;
}
public void drawHighlight(Canvas canvas) {
  if (bgHighlighted!=null) {
    Rect b=getBounds();
    // A negative selectedPart, which comes from level 0, means no part is highlighted.
    if (selectedPart>=0) {
      bgHighlighted.setBounds(xStarts[selectedPart],b.top,xStarts[selectedPart+1],b.bottom);
      bgHighlighted.draw(canvas);
    }
  }
}
public void drawNormal(Canvas canvas,int part) {
  if (bgNormal!=null) {
    Rect b=getBounds();
    bgNormal.setBounds(xStarts[part],b.top,xStarts[part+1],b.bottom);
    bgNormal.draw(canvas);    
  }  
}
@Override
public void draw(Canvas canvas) {
  if (parts>0) {
    Rect b=getBounds();
    for (int i=0;i<parts;++i) 
      if (i==selectedPart)
        drawHighlight(canvas);
      else
        drawNormal(canvas,i);
    // separator lines centered on each inner part boundary
    for (int i=1;i<parts;++i) {
      // With width 3 and an edge at 33, x is 31.5, which rounds to 32, so the bar spans 32 to 35.
      double x=xStarts[i]-(double)width/2;
      int xi=(int)Math.round(x);
      canvas.drawRect(xi, b.top, xi+width, b.bottom, paint);
    }
  }
}


@Override
public int getOpacity() {
  return PixelFormat.TRANSLUCENT;
}
@Override
public void setAlpha (int alpha) {
  paint.setAlpha(alpha);
  invalidateSelf();
}
public void setColor (int color) {
  paint.setColor(color);
  invalidateSelf();    
}
@Override
public void setColorFilter (ColorFilter cf) {
  paint.setColorFilter(cf);
  invalidateSelf();
}
@Override
public void onBoundsChange (Rect bounds) {
  updateStarts();
}
// the level selects the highlighted part, offset by one (level 0 selects none)
@Override
public boolean onLevelChange (int level) {
  // Returns false when the level maps to the part already selected, so no redraw is requested.
  boolean ret=true;
  level=level-1;
  if (level==selectedPart)
    ret=false;
  else {
    selectedPart=level;
    invalidateSelf();
    ret=true;
  }
  return ret;
}

}

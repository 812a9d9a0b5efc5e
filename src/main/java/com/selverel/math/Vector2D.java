/*
 * Mutable 2D float vector used both as a value and as scratch storage: most methods overwrite x
 * and y in place instead of returning new objects, so callers reuse instances. Static helpers
 * convert between vector arrays and flat [x0,y0,x1,y1,...] float arrays, and toString and
 * fromString round-trip the "Vector(x, y)" text form.
 */
package com.selverel.math;

import android.view.MotionEvent;

public class Vector2D{
	/**
	 * Threshold below which normalize treats a length as zero; it is public and mutable, so
	 * changing it affects every instance.
	 */
	public static float EPSILON = 1.0e-7f;

    public float x,y;

    public Vector2D(){ x=0; y=0;}
    public Vector2D(Vector2D v) { x=v.x; y=v.y;}
    public Vector2D(float x, float y) {
        this.x=x; this.y=y;
    }
    public Vector2D(float[] xy){
        this(xy[0], xy[1]);
    }

    
    /**
     * Exact component comparison: -0 equals 0 under ==, and a NaN component never matches, even
     * against the same vector.
     */
    public boolean equals(Vector2D vect){return vect.x == x && vect.y==y;}
    
    
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof Vector2D){
			Vector2D vect = (Vector2D)obj;
			return equals(vect);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// +0f turns -0 into 0, which equals counts as the same
		return 31*Float.floatToIntBits(x+0f) + Float.floatToIntBits(y+0f);
	}
	
	public static boolean isFinite(float value) {
	    return !Float.isInfinite(value) && !Float.isNaN(value);
	}
	public boolean isFinite(){
	    return isFinite(x) && isFinite(y);
	}
	
	
	/**
	 * Compares squared distance with epsilon, so epsilon is in squared units; e.g. (0,0) against
	 * (0.1,0) gives 0.01, which passes only for epsilon >= 0.01.
	 */
	public boolean equals(Vector2D vect, float epsilon){
		float dx = x - vect.x;
		float dy = y - vect.y;
		return (dx*dx+dy*dy) <= epsilon;
	}

    public void set(float x, float y){
        this.x=x; this.y=y;
    }
    public void set( Vector2D v){
        set(v.x,v.y);
    }
    
    public void zero(){
        x=y=0f;
    }

    public void normalize(){
        float mag = length();
        // Shorter vectors are left unchanged rather than divided by a near-zero length.
        if(mag>=EPSILON) { x/=mag; y/=mag;}
    }
    public float dot( Vector2D v){return  v.x*x+v.y*y;}
    public float cross( Vector2D v){
        return x*v.y-y*v.x;
    }

    //---- simple utils ------------------
    public static void memcpy(Vector2D[] dest, Vector2D[] src, int start,int len){
    	int end = len+start;
    	// Copies src[start..start+len-1] into dest[0..len-1] through set, so every dest slot must
    	// already hold a Vector2D.
    	for(int i=start; i<end; ++i)
    		dest[i-start].set(src[i]);
    }
    public void diff(Vector2D v1, Vector2D v2){
        x=v1.x-v2.x; y=v1.y-v2.y;
    }
    public void sub(Vector2D v){ diff(this,v); }


    public float dis2(){ return x*x+y*y; }
    
    public void event(MotionEvent e){ x=e.getX(); y=e.getY();}
    
    public float dis2(Vector2D v2){
        float dx=v2.x-x, dy=v2.y-y;
        return dx*dx+dy*dy;
    }

    public float length() {return (float) Math.sqrt(dis2()); }
    
    /**
     * Replaces this with v minus this, the offset from this point to v; e.g. (1,1).to((4,5)) gives
     * (3,4).
     */
    public void to(Vector2D v){
    	set(v.x-x, v.y-y);
    }
    
    public void move(Vector2D v2){
        set(x+v2.x, y+v2.y); 
    }

    public void move(float x2, float y2){x+=x2; y+=y2;}



    /** moves by v2 divided by dFactor */
    public void move(Vector2D v2, float dFactor){
        set(x+v2.x/dFactor, y+v2.y/dFactor); 
    }

    public void add(Vector2D v){ set(v.x+x,v.y+y);}


    public void scale(float v) {x*=v; y*=v;}
    
    public void divide(float v) {x /= v; y /= v;}
    
    public static void scale(Vector2D[] vecs, float v){
        for(int i=0; i<vecs.length; ++i)
                { vecs[i].x*=v; vecs[i].y*=v; }
    }

    
    public float[] toFloatArray(){
    	return new float[]{x,y};
    }
    
    public static float[] toFloats(Vector2D[] a){
    	// For an empty array end is -1, so range is -1 and the result has length 0.
    	return toFloats(a, 0, a.length-1);
    }
    
	public static float[] toFloats(Vector2D[] a, int start, int end) {
		int range = end-start;
		float[] flist = new float[(range+1)*2];
		
		for(int i=start; i<=end; ++i){
			Vector2D v = a[i];
			flist[(i-start)*2]=v.x;
			flist[(i-start)*2+1]=v.y; 
		}
		return flist;
	}

	public static Vector2D[] toVector2Ds(float[] l) {
		Vector2D[] a = new Vector2D[ l.length/2 ];
		for(int i=0; i<l.length; i+=2){
			Vector2D temp = new Vector2D();
			temp.x = l[i];
			temp.y = l[i+1];
			a[i/2] = temp;
		}
		return a;
	}

    //string of form  "Vector(x, y)"
    @Override
    public String toString(){
         return "Vector("+x+", "+y+")";
    }

    @Override
    public Vector2D clone() {
        return new Vector2D(this);
    }
    
    //parses a string of form  "Vector(x, y)"
    public void fromString(String str){
    	String orig = str;
    	// Keeps only digits, dots, uppercase E and minus signs; "Vector(1.5, -2.0)" becomes " 1.5
    	// -2.0 ", which trims and splits into exactly two parts.
    	str = str.replaceAll("[^0-9\\.E-]+", " ");
    	str = str.replaceAll("  ", " ").trim();
    	String[] parts = str.split(" ");
    	if(parts.length!=2)
    		throw new RuntimeException("couldn't convert string to Vector2D '"+orig+"'");
    	
    	x = Float.parseFloat(parts[0]);
    	y = Float.parseFloat(parts[1]);    	         
    }
    
}

/*
 * Gives native code and the app one shared helper bound to an Activity. It locates and reads
 * packaged assets as bitmaps, strings or bytes, shows and dismisses a non-cancelable progress
 * dialog from any thread, vibrates, renders wrapped text to bitmaps and reports screen dpi.
 * init(Activity) must run before shared(), and because the instance is held only through a weak
 * reference, the caller must keep the returned object alive or shared() throws. Asset loaders try
 * the exact path first, then fall back to findAsset, whose leaf-name search reads the public
 * assetsArray, so that array must be set beforehand.
 */
package com.selverel.libs.nativelink;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Vibrator;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.selverel.libs.utils.CPUInfo;
import com.selverel.libs.utils.ThreadUtils;
import com.selverel.utils.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JNIHelper {
  private static String TAG="JNIHelper";
  static WeakReference<JNIHelper> self=new WeakReference<JNIHelper>(null);
  private Activity mContext;
  
  public String[] assetsArray=null;
  /**
   * Refuses a second live instance; storing itself in the weak reference is what makes it
   * reachable through init and shared.
   */
  private JNIHelper(Activity c) {
    if (self.get()!=null)
      throw new RuntimeException("Only one instance of JNIHelper is allowed");
    mContext=c;
    self=new WeakReference<JNIHelper>(this);
    clearGC();
  }
  public Context getContext() {
    if (mContext==null)
      throw new RuntimeException("You forgot to call JNIHelper.init(Activity)");
    return mContext;
  }
  
  // tries the architecture-specific library first, then the generic one
  static public void smartLoadLibrary(String s) {
    String cpu_type=CPUInfo.getArchitecture();
    // For a library named core and an architecture string A, this tries core-A and loads plain
    // core only if that link fails.
    String lib_to_try_first=s+"-"+cpu_type;
    try {
      System.loadLibrary(lib_to_try_first);
    } catch (UnsatisfiedLinkError e) {
      System.loadLibrary(s); 
    }
  }
  
  public int nop() { 
    return 42;
  }
  /**
   * Creates the instance when none is alive, then re-reads the weak reference to hand back a
   * strong one; an existing instance is rebound to c, even a null c, after which getContext
   * throws.
   */
  static public JNIHelper init(Activity c) {
    JNIHelper t=self.get();
    if (t==null && c!=null) {
      new JNIHelper(c).nop();
      t=self.get();
    }
    if (t!=null)
      t.mContext=c;
    return t;
  }
  static public JNIHelper shared() {
    JNIHelper t=self.get();
    if (t==null)
      throw new RuntimeException("Forgot to call JNIHelper.init(); on activity init call JNIHelper.init(Activity); be sure to keep a reference of JNIHelper for activities lifetime");
    return self.get();
  }
  /**
   * Existence is tested by opening and closing the asset; any IOException, a missing file
   * included, is logged and yields false.
   */
  public boolean assetExists(String p) {
    boolean bAssetOk = false;
    try {
        AssetManager manager = getContext().getAssets();
        InputStream asset = manager.open(p);
        asset.close();
        bAssetOk = true;
    }
    catch (FileNotFoundException e) {
        Log.w("IOUtilities", "assetExists failed: " + e.toString());
    }
    catch (IOException e) {
        Log.w("IOUtilities", "assetExists failed: " + e.toString());
    }
    return bAssetOk;
  }
  public String findAsset(String name) {
    if (assetExists(name))
      return name;
    else {
      // The pattern captures the text after the last slash, so the name icon.png matches the entry
      // ui/icon.png; entries are checked in array order and the first full-path or leaf match
      // wins.
      Pattern namePattern=Pattern.compile("([^/]+)$");
      for (int i=0;i<assetsArray.length;++i) {
        String p=assetsArray[i];
        if (p.equals(name)) return p;
        //not matching full path, try to match leaf name
        {
          Matcher m=namePattern.matcher(p);
          m.find();
          String foundName=m.group(1);
          if (foundName!=null && foundName.equals(name))
            return p;
        }
        
      }
      Log.d(TAG,"asset "+name+"Not found");
      return null;
    }
  }
  /**
   * Walks the asset tree from p (null or empty means the root), treating any entry containing a
   * dot as a file and anything else as a directory to recurse into. A root holding a.png and a
   * folder img with b.png yields a.png and img/b.png. An empty listing returns null rather than an
   * empty array, which the subFiles null checks handle, and an IOException keeps the paths
   * collected so far.
   */
  public String[] allAssets(String p) {
    AssetManager mngr=mContext.getAssets();
    ArrayList<String> files=new ArrayList<String>();
    try {
      if (p == null)
        p = "";
      String[] list=mngr.list(p);
      for(int i=0;i<list.length;++i)
        if (list[i].lastIndexOf('.')>=0) {//is file
          if (p.equals(""))
            files.add(list[i]);
          else
            files.add(p+"/"+list[i]);          
        } 
        else {
          String[] subFiles ;
          if (p.equals(""))
            subFiles = allAssets(list[i]);
          else
            subFiles=allAssets(p+"/"+list[i]);
          for(int k=0;subFiles!=null&&k<subFiles.length;++k) {
            if (subFiles[k]!=null)
              files.add(subFiles[k]);
          }
        }
    } catch (IOException e) {
      e.printStackTrace();
    }
    String[] f;
    if (files.size()==0)
      f=null;
    else {
      f=new String[files.size()];
      files.toArray(f);    
    }
    return f;
  }

  
  
  public Bitmap loadBitmap(String file, boolean tryflat)
  {
    Bitmap bits=null;
    AssetManager mngr=mContext.getAssets();
    try {
      Log.d(TAG, "openning asset file " + file);
      InputStream mngr_inStream = mngr.open(file);
      // ARGB_8888 with inScaled off keeps the asset's own pixel size instead of scaling it for
      // screen density.
      BitmapFactory.Options o=new BitmapFactory.Options();
      o.inPreferredConfig = Bitmap.Config.ARGB_8888; 
      o.inScaled = false;
      bits=BitmapFactory.decodeStream(mngr_inStream, null, o);
      mngr_inStream.close();
    }
    catch (IOException e)
    {
      Log.e(TAG, e.getMessage());  
      // The retry uses the path resolved by findAsset with tryflat false, so the fallback happens
      // at most once.
      if (tryflat) {
        clearGC();
        String t=findAsset(file);
        clearGC();
        bits=loadBitmap(t, false);
      }
    }
    return bits;
  }
  /**
   * Splits at the first dot, so only names whose single dot precedes png qualify: ui/button.png
   * becomes ui/button~ipad.png, while any other extension gives null.
   */
  public String padString(String s) {
    int p=s.indexOf('.');
    String prefix =          s.substring(0, p);
    String suffix =          s.substring(p+1);
    String t;
    if(suffix.equals("png")) {
      t = prefix+"~ipad"+".png";
    }
    else{
      Log.d(TAG,"ext = "+suffix);
      t = null;
    }
    return t;
  }
  public int largestSide() {
    return 12;
  }
  /**
   * Prefers the ~ipad variant when largestSide exceeds 1000 and that variant resolves; otherwise
   * the name is resolved as given.
   */
  public String findPNGAsset(String f) {
    if(largestSide()>1000) {
      String pad = padString(f);
      if(pad!=null) {
        String its_pad = findAsset(pad);
        if(its_pad!=null) {
          return its_pad;
        }
        Log.d(TAG,"NO "+its_pad+" found");
      }
    }
    return findAsset(f);
  }

  /**
   * Resolves the name before loading and turns a missing asset or any exception into a null
   * bitmap.
   */
  public Bitmap loadBitmap(String p) {
    Log.d(TAG, "in Java loadBitmap "+p);
    String res = findPNGAsset(p);
    Bitmap bitmap;
    if( res == null ) {
      bitmap = null;
    }
    else {
      try {
        bitmap = loadBitmap(res,true);
      } catch (Exception e) {
        bitmap=null;
        Log.e(TAG, "loadBitmap exception: " + e.getMessage());
        e.printStackTrace();
      }
    }
    return bitmap;
  }
  /**
   * Reads 1024-byte chunks until read reports end of stream and decodes the bytes with the
   * platform default charset; an IOException is swallowed, returning whatever was read.
   */
  String readStream(InputStream i) {
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    int n;
    byte[] b = new byte[1024];
    try{
      while( (n=i.read(b)) > 0 )
        bo.write(b,0,n);
      bo.close();
      i.close();
    } catch (IOException e){
    }
    return bo.toString();
  }
  /**
   * Same chunked read as readStream, but returns raw bytes, possibly partial after an IOException.
   */
  byte[] readStreamBinary(InputStream i) {
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    int n;
    byte[] b = new byte[1024];
    try{
      while( (n=i.read(b)) > 0 )
        bo.write(b,0,n);
      bo.close();
      i.close();
    } catch (IOException e){
    }
    return bo.toByteArray();
  }  
  public String loadString(String file, boolean tryflat) {
    AssetManager mngr=mContext.getAssets();
    String ret=null;
    Log.d(TAG, "LoadingString "+file);
    try {
      InputStream mngr_inStream = mngr.open(file);
      ret=readStream(mngr_inStream);
      mngr_inStream.close();
    } catch (IOException e){
      // On failure the name is resolved through findAsset and read once more without further
      // fallback.
      if (tryflat)
        return loadString(findAsset(file),false);
    }
    if( ret == null ) {
      Log.e(TAG,"filenot found "+file);
    }
    Log.d(TAG,"found "+file);
    return ret;    
  }
  
  public String loadString(String p) {
    String ret;
    try {
      ret=loadString(p,true);
    } catch (Exception e) {
      ret=null;
      Log.e(TAG, "loadString exception: " + e.getMessage());
      e.printStackTrace();
    }
    return ret;
  }
  public byte[] loadBinary(String file, boolean tryflat) {
    AssetManager mngr=mContext.getAssets();
    byte[] ba=null;
    Log.d(TAG, "Loading Binary " + file);
    // This check also covers the fallback call, where findAsset returns null for an unknown name,
    // so that case returns null.
    if ( file != null) {
      try {
        InputStream mngr_inStream = mngr.open(file);
        ba=readStreamBinary(mngr_inStream);
        mngr_inStream.close();
      } catch (IOException e){
        if (tryflat)
          return loadBinary(findAsset(file),false);
      }
    }
    if( ba == null ) {
      Log.e(TAG,"filenot found "+file);
    } else {
      Log.d(TAG,"found " + file);
    }
    return ba;
  }
  public byte[] loadBinary(String p) {
    byte[] ba;
    try {
     ba = loadBinary(p,true); 
    } catch (Exception e) {
      Log.e(TAG,"loadBinary Exception: "+e.getMessage());
      e.printStackTrace();
      ba=null;
    }
    return ba;
  }
  
  public void vibrate() { 
    Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
    long milliseconds = 500;
    v.vibrate(milliseconds);  
  }
  
  public void clearGC() {
    System.gc();
  }
  
  public String getDocumentsDir() {
    // the context should always be the activity context, not the app context!!
    String ret = mContext.getFilesDir().getAbsolutePath();
    assert(ret != null):"couldn't get documents dir!!!";
    Log.d(TAG,"docdir = "+ret);
    return ret;
  } 
  
  
  public  ProgressDialog loading=null;
  /**
   * Touches the dialog, so it must run on the UI thread; clearing loading lets the next loaderShow
   * create a fresh dialog.
   */
  void loaderDismissOnUI() {
    if (!ThreadUtils.isUIThread())
      throw new RuntimeException("loaderDismissOnUI should only be called on UI Thread");
    if (loading!=null)
      loading.dismiss();
    loading=null;
  }
  
  
 
  
  public void loaderShow(){
    // Off the UI thread it reposts itself there and returns at once, so the dialog appears later.
    if (!ThreadUtils.isUIThread()) {
      class Run implements Runnable {
        public void run() {
          loaderShow();  
        }
      };
      Run run = new Run();  
      mContext.runOnUiThread(run);   
      return;
    }
    // Any existing dialog is dismissed first, so at most one is tracked; the new one is
    // indeterminate and cannot be cancelled by the user.
    loaderDismiss();
    if (this.loading == null)
      this.loading=ProgressDialog.show(mContext, "Loading...", "Thank you for your patience :)", true, false);
    
  }
  public void loaderDismiss() {
    if (ThreadUtils.isUIThread()) {
      loaderDismissOnUI();
      return;
    }
    class Run implements Runnable {
      public void run() {
        loaderDismissOnUI();
      }
    };
    Run run = new Run();  
    
    mContext.runOnUiThread(run);   
  }
  public Bitmap drawText(String text, int textWidth, int textHeight) {

      // Text wraps at textWidth; lines that extend past textHeight fall outside the bitmap and are
      // cut off.
      Bitmap b = Bitmap.createBitmap(textWidth,textHeight,Bitmap.Config.ARGB_8888);
      Canvas renderCanvas = new Canvas(b);
      TextPaint textPaint = new TextPaint();
      // At 320 dpi the text size is 0.08*320=25.6, truncated to 25 pixels.
      double dpi = DeviceInfo.dpi(mContext);
      // font size scales with screen dpi
      textPaint.setTextSize((int)(0.08*dpi));
      StaticLayout textLayout = new StaticLayout(text, textPaint,
                                                 textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
      textLayout.draw(renderCanvas);
      return b;

    }
    /**
     * Uses the same text size and layout settings as drawText, so the height it returns matches
     * the wrapped text drawText renders at that width.
     */
    public int getTextHeight ( String text, int textWidth ) {
      
      TextPaint textPaint = new TextPaint();
      // font size scales with screen dpi
      double dpi = DeviceInfo.dpi(mContext);
      textPaint.setTextSize((int)(0.08*dpi));
      StaticLayout textLayout = new StaticLayout(text, textPaint,
                                               textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
      return textLayout.getHeight();
    }
  public double getDPI () { 
    return DeviceInfo.dpi(mContext);
  }  
  
}

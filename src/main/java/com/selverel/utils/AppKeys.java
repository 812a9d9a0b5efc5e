/*
 * Holds per-app configuration (analytics and ad keys, an app id, the target store) in a lazily
 * created shared instance, plus static helpers that need an application Context. setContext, or
 * initACRA(Application), must run before any helper that calls getContext, or that helper throws.
 * gotoAppStore picks a store link from the installer package name and the configured appStore, and
 * the initACRA methods point crash reporting at a URL ending in the package name.
 */
package com.selverel.utils;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.Locale;

import org.acra.ACRA;
import org.acra.ACRAConfiguration;

/**
 * App Constants
 * This is some information which varies on a per app basis, but is used a lot by the rest
 * of the tech stack.
 *
 * - flurry
 * - admob
 * - facebook
 * - store - store the app is for
 *
 */
public class AppKeys {
    private static final String TAG = "AppKeys";
    static AppKeys mAppKeys=null;


	public enum AppStore{
		GooglePlay,
		Amazon, 
		Samsung, 
		SlideME,
		GetJar;
	}
	
	/* Flurry key */
    public String flurryId;
    
    /* AdMob id */
    public String admobId;
    
    /* Facebook app ID */
    public String facebookAppId;
    
    // Ad factory calls, can be subclassed for other effects
	public AdmobUtils.Factory admobFactory = new AdmobUtils.Factory();
    
    
	/**
	 * Stays null until the app or autoDetectInstallStore sets it; gotoAppStore reads it only when
	 * the installer check fails.
	 */
	public AppStore appStore = null;

	/**
	 * Changes appStore only on a match; otherwise it keeps its value and false is returned.
	 */
	public boolean autoDetectInstallStore() {
		if(isInstalledByAmazon()){
			appStore = AppStore.Amazon;
			return true;
		}

		return false;
	}
    
    public static AppKeys getShared(){
        // Creates a default instance on first use; setShared can replace it with a configured or
        // subclassed one.
        if(mAppKeys==null) mAppKeys = new AppKeys();
    	return mAppKeys;
    }

    public static void setShared(AppKeys ak){
    	mAppKeys = ak;
    }

    
    public static Context appContext;    
    public static Context getContext(){
    	if(appContext==null) throw new RuntimeException("AppKeys setContext not set");
    	return appContext;
    }    
    public static void setContext(Context ctx){
    	// Keeps the application context rather than the given one, so the stored Context is not
    	// tied to an Activity.
    	appContext = ctx.getApplicationContext();
    }
    
    
    /** returns app package */
    public static String getPackageName(){
    	Context ctx = AppKeys.getContext();
    	return ctx.getPackageName();
    }

    public static void gotoAppStore(Activity activity,String pname){
        final Intent intent = new Intent( Intent.ACTION_VIEW );
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        String url;
        // The installer check wins over appStore, so an install by that store opens its web page
        // even if appStore names another store.
        if(isInstalledByAmazon()){
        	url = "http://www.amazon.com/gp/mas/dl/android?p="+pname;
        }else if(getShared().appStore==AppStore.Samsung){
        	url = "samsungapps://ProductDetail/"+pname;
        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	// Applied only from API 12 (HONEYCOMB_MR1) upward, where this flag exists.
        	if(DeviceInfo.getAPILevel()>=Build.VERSION_CODES.HONEYCOMB_MR1)
        		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }else        	
        	url = "market://details?id="+pname;
        
        intent.setData(Uri.parse(url));        
        
        try {
            activity.startActivity( intent );
        } catch( ActivityNotFoundException e ) {
            final Intent intentFallback = new Intent( Intent.ACTION_VIEW );
            intentFallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Retries with the market scheme; if nothing handles that either, a toast is shown
            // instead of throwing.
            try{
                // fall back to the market URL
                intentFallback.setData( Uri.parse( "market://details?id="+pname ) );
                activity.startActivity(intentFallback);
            }catch(ActivityNotFoundException ex){
                DialogUtils.makeToast("no app store found?");
            }
        }                
    }

    public static void gotoAppStore(Activity act){
    	gotoAppStore(act,getPackageName());
    }

    public static String getInstallerPackageName(){
    	PackageManager pm = getContext().getPackageManager();
    	String installationSource = pm.getInstallerPackageName(getPackageName());
    	return installationSource;
    }

    public static boolean isInstalledByAmazon(){
    	String installer = getInstallerPackageName();
    	// The installer name can be null, for example when the app was not installed through a
    	// store, so null counts as no; Locale.US keeps lowercasing independent of the device
    	// locale.
    	return installer!=null && installer.toLowerCase(Locale.US).contains("amazon");
    }
    
    public static int getVersionCode(){
        int version = -1;
        try{
            PackageInfo pinfo = getContext().getPackageManager().getPackageInfo(AppKeys.getPackageName(), 0);
            version = pinfo.versionCode;            
        }catch(PackageManager.NameNotFoundException ex){
            // should never be the case
        }
        // Returns -1 when the package lookup fails.
        return version;
    }

    
    public static void initACRA(Application app){    
    	// Ensures getPackageName below has a context, since initACRA may run before setContext.
    	if(appContext==null) setContext(app);
    	
    	ACRAConfiguration aconf = ACRA.getNewDefaultConfig(app);
    	String url = "http://reports.example/nativemobile/androidapps/ACRA/add.php?id="+AppKeys.getPackageName();
    	Log.d(TAG,"ACRA url = ["+url+"]");
    	aconf.setFormUri(url);
        aconf.setFormKey("");
        ACRA.setConfig(aconf);
        ACRA.init(app);
        ACRA.getErrorReporter().setDefaultReportSenders();
    }
    
    public static void initACRA(Application app,String urlPrefix){    
    	// Reuses the current ACRA configuration and, unlike the one-argument form, does not set
    	// the context, so setContext or the other initACRA must have run first.
    	ACRAConfiguration aconf = ACRA.getConfig();
    	String url = urlPrefix+AppKeys.getPackageName();
    	Log.d(TAG,"ACRA url = ["+url+"]");
    	aconf.setFormUri(url);
        aconf.setFormKey("");
        ACRA.setConfig(aconf);
        ACRA.init(app);
        ACRA.getErrorReporter().setDefaultReportSenders();
    }
}

package com.selverel.utils;

import android.app.Activity;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

/** Adds an AdMob banner to a given view, adding test device ids unless disabled,
 *  and optionally reports ad events to Flurry under a given name.
 * 	
 * 	Requirements: 
 * 		AppKeys.admobId must be set for an ad to be shown
 * */
public class AdmobUtils {
	
	/**
	 * When true, addTestDevices adds nothing, so requests are sent without test devices.
	 */
	public static boolean disableTesting = false;
	
	/**
	 * Supplies the request when a caller passes none; AppKeys.admobFactory can hold a subclass.
	 */
	public static class Factory{
		public AdRequest getDefaultRequest(){
			return new AdRequest();
		}
	}
	
	/** helper method, will try an auto-load admob */
	public static void setupAd(Activity act, final int rid){
		setupAd(act, (ViewGroup) act.findViewById(rid), null);
	}
	
	/** helper method, will try an auto-load admob */
	public static void setupAd(Activity act, final int rid, AdRequest adr){
		// A null fname means no Flurry events are reported.
		setupAd(act, (ViewGroup) act.findViewById(rid), null, adr);
	}
	
	public static void setupAd(Activity act, ViewGroup parent, final String fname){
		setupAd(act, parent, fname, null);
	}
	
	/**
	 * Does nothing when admobId is null. A non-null fname reports each ad event to Flurry as fname
	 * plus a suffix, such as "banner_ReceiveAd".
	 */
	public static void setupAd(Activity act, ViewGroup parent, final String fname, AdRequest adr){
		
		AdListener al = null;
		if(fname!=null)
		 al = new AdListener(){

	            @Override
	            public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {                
	                FlurryAgent.onEvent(fname+"_FailedToReceiveAd");
	            }

	            @Override
	            public void onReceiveAd(Ad ad) {
	                FlurryAgent.onEvent(fname+"_ReceiveAd");
	            }

	            @Override
	            public void onLeaveApplication(Ad ad) {
	                FlurryAgent.onEvent(fname+"_LeaveApplication");
	            }
	            @Override
	            public void onPresentScreen(Ad ad) {
	                FlurryAgent.onEvent(fname+"_PresentScreen");
	            }
	            @Override
	            public void onDismissScreen(Ad ad) {
	                FlurryAgent.onEvent(fname+"_DismissScreen");
	            }
	    };
	    
        // Create the adView
		String admobId = AppKeys.getShared().admobId;
		
		if(admobId!=null){
			AdView adView = new AdView(act, AdSize.SMART_BANNER, 
					admobId);
			// The banner is added to parent before loading, so parent must be a ViewGroup that can
			// take a child.
			parent.addView(adView);
	
			
			if(adr==null)
				adr = AppKeys.getShared().admobFactory.getDefaultRequest();
			// Test devices are added to the caller's request as well, which changes that object.
			addTestDevices(adr);
			
			adView.loadAd(adr);
	
			
			// The listener is attached after loadAd is called.
			if(al!=null) adView.setAdListener(al);
		}
    }
	/** helper method, will try an auto-load admob, reporting ad events to Flurry */
	public static void setupAd(Activity act, final int rid, final String fname){
		setupAd(act, (ViewGroup) act.findViewById(rid), fname);
	}

	public static void addTestDevices(AdRequest adr){
		if(disableTesting)
			return;
    	adr.addTestDevice("8A2F88A819B171FCEA7EFBCA763B3BF9");        
    	adr.addTestDevice("E6B08F05082000EA3A9D766F34250295");
    	adr.addTestDevice("B0F2FCAA208400ED5096810E94199A65");
    	adr.addTestDevice("CF0695687E0ECF2F10190D24F86D0D39");
    	adr.addTestDevice("9CCFF07F675C6D28987BE52406230DB5");
    	adr.addTestDevice("AA7A1371FA89A77BA44CF7725B97193A");
    	adr.addTestDevice("F9004AA16B5F674F8D02BE667B6CF713");
    	
    	adr.addTestDevice("192BCE46C80B7B7D71CEF0CD383597CC");
    	
    	adr.addTestDevice("E3FDE61F2643C79C14774F0CC1CF3821");
    	adr.addTestDevice("A8244441B96DD9D08C50B12F882BEABD");
	}
}

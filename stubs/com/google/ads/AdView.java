// Stand-in for the legacy AdMob SDK (not served by any registry): an ad slot with no ad network
// behind it. It shows that it is an ad slot and answers each request, after loadAd returns, that
// no ad was received.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView implements Ad {
	private final String adUnitId;
	private AdListener listener;

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		this.adUnitId = adUnitId;
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.DKGRAY);
		setHeight((int) (size.height * activity.getResources().getDisplayMetrics().density));
	}

	/**
	 * Never fetches; the request and its test devices are ignored, unlike the real AdView.
	 */
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onFailedToReceiveAd(AdView.this, AdRequest.ErrorCode.NO_FILL);
			}
		});
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public String getAdUnitId() {
		return adUnitId;
	}
}

// Stand-in for the legacy AdMob SDK (not served by any registry): an ad request with its test devices.
package com.google.ads;

import java.util.LinkedHashSet;
import java.util.Set;

public class AdRequest {
	public enum ErrorCode { INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR }

	private final Set<String> testDevices = new LinkedHashSet<String>();

	public AdRequest addTestDevice(String deviceId) {
		testDevices.add(deviceId);
		return this;
	}

	public Set<String> getTestDevices() {
		return testDevices;
	}
}

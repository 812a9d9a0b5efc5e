/*
 * Startup sequence for the application. It hands this context to AppKeys and sets up crash
 * reporting before the framework's own onCreate runs. It then fills in the ad and analytics ids,
 * attaches the CPU architecture to crash reports, and loads the native library through DentistJNI.
 */
package com.selverel.virtualdentistshare;

import com.selverel.libs.utils.CPUInfo;
import com.selverel.utils.AppKeys;

import greendroid.app.GDApplication;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
formKey = "" 
)
public class Application extends GDApplication {
	public static final boolean DEBUG = true;

	@Override
	public void onCreate() {
	
	
		// Llama aplication context para utils de keys

		AppKeys.setContext(this);

		AppKeys.initACRA(this);
        super.onCreate();

		// config container app keys
		// base

	

		AppKeys.getShared().admobId = "YOUR_ADMOB_ID";
		AppKeys.getShared().flurryId = "YOUR_FLURRY_KEY";

		ACRA.getErrorReporter().putCustomData("cpu_arch", CPUInfo.getArchitecture());
		// When the architecture can't be read, the raw CPU listing is attached and sent as a
		// silent report, so startup carries on.
		String cpu = CPUInfo.getArchitecture();
		if (cpu == null) {
			String cpuinfo = CPUInfo.getCPUCat();
			ACRA.getErrorReporter().putCustomData("proc_cpuinfo", cpuinfo);
			ACRA.getErrorReporter().handleSilentException(new RuntimeException(cpuinfo));
		}

		DentistJNI.init();
	}
}

/*
 * Drives MainActivity through AppDriver's start() and checks three outside services. It checks the
 * ad banner and the request it sends, the Flurry session across the activity lifecycle, and ACRA
 * crash reports reaching CrashReportReceiver. Ads and analytics are read back from what AdRequest
 * and FlurryAgent recorded during start(). ACRA sends on its own thread, so the crash test polls
 * both the ACRA log tag in ShadowLog and the new files in CrashReportReceiver.DIR rather than
 * checking once.
 */
package com.selverel.virtualdentistshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.selverel.libs.utils.CPUInfo;
import com.selverel.utils.AdmobUtils;
import com.selverel.utils.AppKeys;
import com.selverel.virtualdentist.R;

import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import crashreports.CrashReportReceiver;

/** Jobs 21-23: ads, analytics and crash reports as MainActivity and the Application set them up. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest extends AppDriver {

	/** Job 21: the banner goes into the top slot with the app's ad id and test devices; a missing ad is reported to Flurry. */
	@Test
	public void adBannerIsRequestedWithTestDevicesAndReportsMissingAd() {
		final AdRequest request = new AdRequest();
		// Swapping the factory before start() means the activity fills this very AdRequest object,
		// so its test devices can be inspected afterwards.
		AppKeys.getShared().admobFactory = new AdmobUtils.Factory() {
			@Override
			public AdRequest getDefaultRequest() {
				return request;
			}
		};
		// Events logged before start() are counted so that only this start's events are compared
		// below.
		int before = FlurryAgent.getEvents().size();
		start();

		ViewGroup slot = view(R.id.LinearLayout2);
		assertEquals(1, slot.getChildCount());
		assertEquals("YOUR_ADMOB_ID", ((AdView) slot.getChildAt(0)).getAdUnitId());
		// The request must carry exactly ten test device ids, this one among them.
		assertEquals(10, request.getTestDevices().size());
		assertTrue(request.getTestDevices().contains("8A63DC6437621149BF8805E777A1E9B9"));
		List<String> events = FlurryAgent.getEvents();
		// Exactly one event must follow start(): the failed-ad report.
		assertEquals(Arrays.asList("main_activity_FailedToReceiveAd"), events.subList(before, events.size()));
	}

	/** Job 22: a Flurry session with the app's key is open while MainActivity is started. */
	@Test
	public void flurrySessionRunsWhileMainActivityIsStarted() {
		start();
		assertEquals("YOUR_FLURRY_KEY", FlurryAgent.getSessionKey());
		// Pausing and stopping must end the session so the key reads null; restarting and resuming
		// must open it again with the same key.
		controller.pause().stop();
		assertNull(FlurryAgent.getSessionKey());
		controller.restart().resume();
		assertEquals("YOUR_FLURRY_KEY", FlurryAgent.getSessionKey());
	}

	/** Job 23: a reported exception becomes a report with the custom data, received by the crash-report server at the form URI. */
	@Test
	public void acraSendsReportToCrashReportServer() throws Exception {
		start();
		String uri = ACRA.getConfig().formUri();
		// The form URI must contain the receiver's path with the package as id; the URI itself is
		// the failure message.
		assertTrue(uri, uri.contains(CrashReportReceiver.PATH + "?id=com.selverel.virtualdentist"));
		// the Application may have sent a report of its own at start: let that attempt end first
		awaitAcraLogs("#checkAndSendReports - finish", acraLogs("About to start ReportSenderWorker"));

		// Files already in DIR are remembered, so a report sent at start is never mistaken for
		// this one.
		List<String> before = Arrays.asList(CrashReportReceiver.DIR.list());
		ACRA.getErrorReporter().handleSilentException(new IllegalStateException("report me"));
		Properties received = null;
		// Polls every 50 ms for at most 600 rounds, about 30 s. Each unseen file is loaded as a
		// properties report, and the one whose STACK_TRACE begins with this exception is kept.
		for (int i = 0; i < 600 && received == null; i++) {
			Thread.sleep(50);
			for (File f : CrashReportReceiver.DIR.listFiles()) {
				if (before.contains(f.getName()))
					continue;
				Properties report = new Properties();
				try (FileReader in = new FileReader(f)) {
					report.load(in);
				}
				// A report without STACK_TRACE defaults to an empty string, so it simply fails the
				// prefix test.
				if (report.getProperty("STACK_TRACE", "").startsWith("java.lang.IllegalStateException: report me"))
					received = report;
			}
		}
		assertNotNull("report received", received);
		// After this report, the number of finish lines must catch up with the number of started
		// sender workers before the send and failure counts are read.
		awaitAcraLogs("#checkAndSendReports - finish", acraLogs("About to start ReportSenderWorker"));
		assertTrue(acraLogs("Sending request to " + uri) > 0);
		assertEquals(0, acraLogs("Failed to send crash report"));
		// a sent report is no longer kept on file
		for (File f : RuntimeEnvironment.getApplication().getFilesDir().listFiles())
			assertFalse(f.getName(), f.getName().endsWith(".stacktrace"));
		// custom data (Robolectric's Build class stops ACRA collecting fields from BUILD on, CUSTOM_DATA among them)
		String arch = CPUInfo.getArchitecture();
		// cpu_arch must equal CPUInfo's answer; when that is null, the reporter must hold the CPU
		// description under proc_cpuinfo instead.
		assertEquals(arch, ACRA.getErrorReporter().getCustomData("cpu_arch"));
		if (arch == null)
			assertEquals(CPUInfo.getCPUCat(), ACRA.getErrorReporter().getCustomData("proc_cpuinfo"));
	}

	/**
	 * Counts entries under the ACRA tag whose message starts with prefix; returns zero when there
	 * are none.
	 */
	private static int acraLogs(String prefix) {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ACRA"))
			n += item.msg.startsWith(prefix) ? 1 : 0;
		return n;
	}

	/** Waits (up to 30 s) for ACRA's sender thread to have logged prefix count times. */
	private static void awaitAcraLogs(String prefix, int count) throws InterruptedException {
		// Stops as soon as the count reaches count, else after 600 sleeps of 50 ms, then asserts
		// so a timeout fails with the prefix named.
		for (int i = 0; i < 600 && acraLogs(prefix) < count; i++)
			Thread.sleep(50);
		assertTrue("ACRA logged " + prefix, acraLogs(prefix) >= count);
	}
}

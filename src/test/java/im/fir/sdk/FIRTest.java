/*
 * Checks that FIR.init installs no crash handler for the placeholder key or for a well-formed but
 * wrong one. It also checks what the init report holds when sendRequest, which is private and so
 * called by reflection, runs with a key. StubbedServices supplies the context and stub server,
 * registers MainActivity as the top task and resets GENERAL_KEY afterwards.
 */
package im.fir.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import im.fir.sdk.crash.CrashHandler;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class FIRTest extends StubbedServices {

	@Test
	public void initRefusesThePlaceholderKeyAndAWrongKey() {
		FIR.init(context);
		assertEquals("YOUR_GENERAL_KEY", FIR.GENERAL_KEY);
		// A CrashHandler as default handler is the sign that init accepted the key, so a refused
		// key must leave it out.
		assertFalse(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);

		FIR.GENERAL_KEY = "0123456789abcdef0123456789abcdef";
		FIR.init(context);
		assertFalse(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
	}

	/** What init does once a key passes, which no key here does. */
	@Test
	public void initReportReachesTheCrashServiceSigned() throws Exception {
		FIR.GENERAL_KEY = "key of this test";
		// Makes the report's is_debuggable true, which the assertions below expect.
		ReflectionHelpers.setStaticField(Build.class, "IS_DEBUGGABLE", true);
		Method sendRequest = FIR.class.getDeclaredMethod("sendRequest", Context.class, String.class);
		sendRequest.setAccessible(true);
		// The method is static, so the receiver is null; the report reaches the server later,
		// hence the wait.
		sendRequest.invoke(null, context, FIR.GENERAL_KEY);

		waitFor(() -> !stub.initReports().isEmpty());
		// The stub keeps an init report only when its sign matches md5 of ts and key, so a report
		// in this list has already passed that check.
		JSONObject report = stub.initReports().get(0);
		for (String field : new String[] {"ts", "request_id", "sign"}) {
			assertFalse(report.getString(field).isEmpty());
		}
		assertEquals("key of this test", report.getString("key"));
		JSONObject app = report.getJSONObject("app");
		assertEquals("im.fir.example", app.getString("app_id"));
		assertEquals("1", app.getString("build"));
		assertEquals("1.0", app.getString("version"));
		JSONObject device = report.getJSONObject("device");
		assertEquals("android", device.getString("os_type"));
		// Taken from the top task that StubbedServices registers, not from a running activity.
		assertEquals("im.fir.example.MainActivity", device.getString("class_name"));
		// The host's display is at rotation 0.
		assertEquals("portrait", device.getString("portrait"));
		assertTrue(device.getBoolean("is_debuggable"));
		assertTrue(report.has("crash"));
	}
}

/*
 * Checks CrashHandler end to end. Each uncaught crash is saved as a JSON file under files/crashLog
 * named by its request_id, and the throwable is passed on to the handler that was default before.
 * Saved files are sent to the crash service only while a network is up, and FIR's custom values go
 * into later reports. Each test sets a key and installs a recording default handler first, so
 * creating a CrashHandler wraps that recorder.
 */
package im.fir.sdk.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import im.fir.sdk.FIR;
import im.fir.sdk.StubbedServices;
import im.fir.sdk.utils.Md5Utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class CrashHandlerTest extends StubbedServices {

	/**
	 * Throwables the CrashHandler forwards to the handler it replaced.
	 */
	private final List<Throwable> passedOn = new ArrayList<>();

	@Before
	public void keepReports() {
		FIR.GENERAL_KEY = "key of this test";
		// Runs after StubbedServices has saved the original handler, so that handler is still the
		// one restored after the test.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
	}

	private File crashDir() {
		return new File(context.getFilesDir(), "crashLog");
	}

	private Set<String> savedNames() {
		String[] names = crashDir().list();
		// list() gives null until the directory exists, that is, before the first saved crash.
		return names == null ? new HashSet<>() : new HashSet<>(List.of(names));
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Crashes through the handler and returns the one report that it saved. */
	private JSONObject nextReport(CrashHandler handler) throws Exception {
		// Reports from earlier crashes stay on disk, so only the names added by this crash pick
		// out its file.
		Set<String> before = savedNames();
		handler.uncaughtException(Thread.currentThread(), new RuntimeException("crash"));
		Set<String> added = savedNames();
		added.removeAll(before);
		assertEquals(1, added.size());
		return new JSONObject(read(new File(crashDir(), added.iterator().next())));
	}

	@Test
	public void uncaughtExceptionIsSavedAndPassedOn() throws Exception {
		new CrashHandler(context);
		Throwable crash = new IllegalStateException("outer", new IOException("inner"));
		// An exception thrown on its own thread reaches the default handler; join waits until the
		// file and passedOn are written.
		Thread thread = new Thread(() -> {
			throw (IllegalStateException) crash;
		});
		thread.start();
		thread.join();

		assertEquals(1, passedOn.size());
		assertSame(crash, passedOn.get(0));
		File[] files = crashDir().listFiles();
		assertEquals(1, files.length);
		JSONObject report = new JSONObject(read(files[0]));
		// The file name is the report's request_id, which later uploads use to recognise it.
		assertEquals(files[0].getName(), report.getString("request_id"));
		JSONObject info = report.getJSONObject("crash");
		assertEquals("java.lang.IllegalStateException: outer", info.getString("title"));
		String stack = info.getString("stack");
		assertTrue(stack.contains("Caused by: java.io.IOException: inner"));
		// Splitting with limit -1 keeps trailing empty parts, so parts minus one counts
		// occurrences. "a X b" split on X gives 2 parts, so 1 occurrence, meaning the cause is
		// printed once.
		assertEquals(1, stack.split("java.io.IOException: inner", -1).length - 1);
		// The digest covers the stack plus build "1" and version "1.0", the values the init report
		// in FIRTest carries.
		assertEquals(Md5Utils.md5(stack + "1" + "1.0"), info.getString("md5"));
	}

	@Test
	public void savedReportsAreSentWhenConnected() throws Exception {
		// Debug mode writes the FIR_SDK log lines that the wait below searches for the 500 status.
		FIR.setDebug(true);
		CrashHandler first = new CrashHandler(context);
		String one = nextReport(first).getString("request_id");
		String two = nextReport(first).getString("request_id");
		// A report cut short while the process died; the service fails on it with status 500.
		Files.write(new File(crashDir(), "cut-short").toPath(), "{\"app\":".getBytes());
		// A copy of a report that will be sent, to put back later as a repeat.
		String repeated = read(new File(crashDir(), one));

		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no default network, a new CrashHandler sends nothing, and the short idle gives it
		// time to show otherwise.
		shadowOf(manager).setDefaultNetworkActive(false);
		new CrashHandler(context);
		idle(500);
		assertEquals(Set.of(one, two, "cut-short"), savedNames());
		assertTrue(stub.crashReports().isEmpty());

		shadowOf(manager).setDefaultNetworkActive(true);
		new CrashHandler(context);
		// Waits for both valid reports to be received and their files deleted, and for the logged
		// 500 that the stub answers when it cannot parse the cut-short file.
		waitFor(() -> stub.crashReports().size() == 2 && Collections.disjoint(savedNames(), Set.of(one, two))
				&& ShadowLog.getLogsForTag("FIR_SDK").stream()
						.anyMatch(log -> log.msg.startsWith("StateCode---->500")));
		// Extra time to catch a late deletion; a failed upload keeps its file.
		idle(200);
		assertEquals(Set.of("cut-short"), savedNames());
		Set<String> received = new HashSet<>();
		for (JSONObject report : stub.crashReports()) {
			received.add(report.getString("request_id"));
		}
		assertEquals(Set.of(one, two), received);

		// The service already holds this one and says so; its file goes too.
		Files.write(new File(crashDir(), one).toPath(), repeated.getBytes(StandardCharsets.UTF_8));
		// The stub answers the repeated request_id with an error body but status 200, so the file
		// is deleted and nothing new is stored.
		new CrashHandler(context);
		waitFor(() -> savedNames().equals(Set.of("cut-short")));
		assertEquals(2, stub.crashReports().size());
	}

	@Test
	public void customValuesGoIntoTheNextReport() throws Exception {
		// Before init there is no map, and removing does nothing.
		FIR.removeCustomizeValue("user");
		FIR.removeAllCustomizeValue();

		// The map that a passing init makes.
		setStatic(FIR.class, "globalMap", new HashMap<String, String>());
		CrashHandler handler = new CrashHandler(context);

		FIR.addCustomizeValue("user", "ann");
		// A null value is written into the report as the string "null".
		FIR.addCustomizeValue("plan", null);
		JSONObject customize = nextReport(handler).getJSONObject("customize");
		assertEquals(2, customize.length());
		assertEquals("ann", customize.getString("user"));
		assertEquals("null", customize.getString("plan"));

		FIR.removeCustomizeValue("user");
		customize = nextReport(handler).getJSONObject("customize");
		assertEquals(1, customize.length());
		assertFalse(customize.has("user"));

		FIR.removeAllCustomizeValue();
		// Once all values are removed, the report has no customize object at all, not an empty
		// one.
		assertNull(nextReport(handler).optJSONObject("customize"));
	}
}

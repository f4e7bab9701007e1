/*
 * Runs both update checks against releases published on the stub server, checking the callbacks,
 * whether isUpdate follows the version code, the parsed fields and failure statuses. The example
 * app's build is 1, so a release with code 1 is not an update and one with code 2 is. Each check
 * goes through check(), which waits on the main looper for exactly three callbacks.
 */
package im.fir.sdk.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import im.fir.sdk.FIR;
import im.fir.sdk.StubbedServices;
import im.fir.sdk.callback.VersionCheckCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;

public class AppVersionTest extends StubbedServices {

	private static final String PACKAGE = "im.fir.example";

	/** Records what a check calls back. */
	private static final class Outcome implements VersionCheckCallback {
		/**
		 * Callback names in arrival order, with the answer written as "success <isUpdate>", "fail
		 * <code>" or "error <message>".
		 */
		final List<String> calls = new ArrayList<>();
		AppVersion version;

		@Override
		public void onSuccess(AppVersion appVersion, boolean isUpdate) {
			version = appVersion;
			calls.add("success " + isUpdate);
		}

		@Override
		public void onFail(String e, int code) {
			calls.add("fail " + code);
		}

		@Override
		public void onError(Exception e) {
			calls.add("error " + e.getMessage());
		}

		@Override
		public void onStart() {
			calls.add("start");
		}

		@Override
		public void onFinish() {
			calls.add("finish");
		}
	}

	/**
	 * Runs a check until it has started, answered and finished, and returns what it called back;
	 * the library may finish before the parsed answer arrives.
	 */
	private static Outcome check(Consumer<VersionCheckCallback> check, String answer)
			throws InterruptedException {
		Outcome outcome = new Outcome();
		check.accept(outcome);
		// Three calls means start, one answer and finish; a second answer would push the count
		// past three without stopping the wait early.
		waitFor(() -> outcome.calls.size() == 3);
		assertEquals("start", outcome.calls.get(0));
		// The message shows every call made if the expected answer is missing.
		assertTrue(outcome.calls.toString(), outcome.calls.contains(answer));
		assertTrue(outcome.calls.contains("finish"));
		return outcome;
	}

	@Test
	public void checkForUpdateInFIR() throws Exception {
		stub.publish(PACKAGE, "token", 1, "1.0", "first", "http://downloads/1");
		// Release code 1 equals the app's build 1, so no update is offered.
		check(callback -> FIR.checkForUpdateInFIR(context, "token", callback), "success false");

		stub.publish(PACKAGE, "token", 2, "1.1", "second", "http://downloads/2");
		AppVersion newer = check(callback -> FIR.checkForUpdateInFIR(context, "token", callback),
				"success true").version;
		assertEquals(2, newer.getVersionCode());
		assertEquals("1.1", newer.getVersionName());
		assertEquals("second", newer.getChangeLog());
		assertEquals("http://downloads/2", newer.getUpdateUrl());

		// The server refuses a token other than the one published with status 401, which arrives
		// as onFail with that code.
		check(callback -> FIR.checkForUpdateInFIR(context, "wrong", callback), "fail 401");
	}

	@Test
	public void checkForUpdateInAppStore() throws Exception {
		stub.publish("im.fir.other", "token", 5, "5.0", "other", "http://downloads/other");
		// The app-store lookup goes by this app's package, and only another package has a release,
		// so the answer is 404.
		check(callback -> FIR.checkForUpdateInAppStore(context, callback), "fail 404");

		stub.publish(PACKAGE, "token", 3, "1.2", "third", "http://downloads/3");
		// Published out of order; the server answers with the highest versionCode, so code 3 wins
		// whatever the order.
		stub.publish(PACKAGE, "token", 2, "1.1", "second", "http://downloads/2");
		AppVersion newest = check(callback -> FIR.checkForUpdateInAppStore(context, callback),
				"success true").version;
		assertEquals(3, newest.getVersionCode());
		assertEquals("1.2", newest.getVersionName());
		assertEquals("third", newest.getChangeLog());
		assertEquals("http://downloads/3", newest.getUpdateUrl());

		// An answer without the app is no version, so no update is offered.
		assertNull(AppVersion.buildWandoujiaJson("{}"));
	}
}

package im.fir.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import im.fir.sdk.data.ApiClient;
import im.fir.stubs.ServiceStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the example app under Robolectric against the stand-in services and prints what it shows
 * and what the SDK logs. It asserts nothing and is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

	@Test
	public void run() throws Exception {
		ServiceStub stub = new ServiceStub();
		stub.publish("im.fir.example", MainActivity.API_TOKEN, 2, "1.1", "Faster start-up",
				stub.url() + "/downloads/example-1.1.apk");
		// Point all three base addresses at the local server before the activity is built, because
		// onCreate starts both update checks.
		ApiClient.CRASH_URL = stub.url();
		ApiClient.FIR_VERSION_URL = stub.url();
		ApiClient.APP_STORE_URL = stub.url();

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		long end = System.currentTimeMillis() + 10000;
		// Each check appends one line ending in a newline, and split drops the trailing empty
		// piece, so two pieces mean both checks have answered. The wait gives up after ten
		// seconds.
		while (activity.text.getText().toString().split("\n").length < 2
				&& System.currentTimeMillis() < end) {
			// The answers are handled on the main looper, which runs only when it is idled here.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// The loop also ends on timeout, so the text printed below may hold fewer than two lines.
		stub.stop();

		System.out.println("Activity text:\n" + activity.text.getText());
		System.out.println("SDK log:");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FIR_SDK")) {
			System.out.println(item.msg);
		}
	}
}

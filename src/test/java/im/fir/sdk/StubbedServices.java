package im.fir.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import im.fir.sdk.data.ApiClient;
import im.fir.sdk.utils.FirLog;
import im.fir.stubs.ServiceStub;

import java.lang.Thread.UncaughtExceptionHandler;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs a test in the example app against the stand-in services, does the host's part, and resets
 * the SDK's statics that a test sets.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubbedServices {

	protected Context context;
	protected ServiceStub stub;
	private UncaughtExceptionHandler originalHandler;

	@Before
	public void startServices() throws Exception {
		context = RuntimeEnvironment.getApplication();
		stub = new ServiceStub();
		ApiClient.CRASH_URL = stub.url();
		ApiClient.FIR_VERSION_URL = stub.url();
		ApiClient.APP_STORE_URL = stub.url();
		// Saved so that stopServices can restore it, because the tests and CrashHandler replace
		// the default handler.
		originalHandler = Thread.getDefaultUncaughtExceptionHandler();
		// A device lists the app's own task on top; Robolectric lists none unless told.
		RunningTaskInfo task = new RunningTaskInfo();
		// The reports' class_name is read from this top activity.
		task.topActivity = new ComponentName(context, "im.fir.example.MainActivity");
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
	}

	@After
	public void stopServices() throws Exception {
		stub.stop();
		Thread.setDefaultUncaughtExceptionHandler(originalHandler);
		// These statics outlive a test, so each one is put back to its state before init.
		FIR.GENERAL_KEY = null;
		FirLog.debugEnabled = false;
		// A null map is the state before a passing init, in which the custom-value calls do
		// nothing.
		setStatic(FIR.class, "globalMap", null);
	}

	/** Sets a private static field, as the SDK itself does after a passing init. */
	protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Runs the main looper for a while, for what must not happen in that time. */
	protected static void idle(long millis) throws InterruptedException {
		// Always waits the full time. millis must stay under ten seconds, or waitFor fails the
		// test as timed out.
		long end = System.currentTimeMillis() + millis;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** Runs the main looper, where the SDK's callbacks arrive, until done or ten seconds pass. */
	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			// Fails the test rather than hanging. If done is already true, the looper is never
			// idled.
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			// The pause lets the server and HTTP threads make progress between idles.
			Thread.sleep(10);
		}
	}
}

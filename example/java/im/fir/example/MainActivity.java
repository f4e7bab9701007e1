/*
 * Shows an app's use of the SDK. onCreate turns on debug logging, initialises FIR, then starts the
 * distribution-service check with API_TOKEN and the app-store check. Each check gets its own
 * Outcome, labelled by its source, which appends one line per result to the shared TextView; start
 * and finish add nothing.
 */
package im.fir.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import im.fir.sdk.FIR;
import im.fir.sdk.callback.VersionCheckCallback;
import im.fir.sdk.version.AppVersion;

/**
 * What an app does with the SDK: init, then both update checks, each outcome shown.
 */
public class MainActivity extends Activity {

	/** The app's API token on the distribution service. */
	static final String API_TOKEN = "YOUR_API_TOKEN";

	/**
	 * Package-private so other code in this package, such as ExampleRunner, can read what was
	 * shown.
	 */
	TextView text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		text = new TextView(this);
		setContentView(text);

		FIR.setDebug(true);
		FIR.init(this);
		FIR.checkForUpdateInFIR(this, API_TOKEN, new Outcome("Distribution"));
		FIR.checkForUpdateInAppStore(this, new Outcome("App store"));
	}

	private final class Outcome implements VersionCheckCallback {
		private final String source;

		Outcome(String source) {
			this.source = source;
		}

		@Override
		public void onSuccess(AppVersion appVersion, boolean isUpdate) {
			// isUpdate picks the wording. For example, a newer release 1.1 with code 2 and
			// changelog "Faster start-up" gives "Distribution: update to 1.1 (2), Faster start-up,
			// " followed by the update URL.
			text.append(source + ": " + (isUpdate ? "update to " : "up to date with ")
					+ appVersion.getVersionName() + " (" + appVersion.getVersionCode() + "), "
					+ appVersion.getChangeLog() + ", " + appVersion.getUpdateUrl() + "\n");
		}

		@Override
		public void onFail(String e, int code) {
			text.append(source + ": failed with " + code + " " + e + "\n");
		}

		@Override
		public void onError(Exception e) {
			text.append(source + ": " + e.getMessage() + "\n");
		}

		@Override
		public void onStart() {
		}

		@Override
		public void onFinish() {
		}
	}
}

package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import adserver.AdServerStub;
import ads.banner.RemoteConfig;
import app.core.SdkPrefs;
import app.res.context.AppContext;
import org.robolectric.RuntimeEnvironment;

/** Starts the library as an app does, and helps tests wait for its threads. */
public final class TestSdk {

	/** Starts the library (once per test JVM) and waits until its preferences are loaded. */
	public static void start() {
		AppContext.init(RuntimeEnvironment.getApplication());
		waitFor(() -> SdkPrefs.INSTANCE.state == SdkPrefs.State.READY);
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Runs the pending main-looper tasks on each pass, so conditions that depend on them
			// can turn true.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// The deadline is checked after the condition, so a condition met on the last pass
			// still succeeds.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Sets a value in the ext store (server settings and URL overrides) and reloads the settings. */
	public static void setExt(String key, String value) {
		if (value == null) {
			SdkPrefs.INSTANCE.getExtPrefs().edit().remove(key).apply();
		} else {
			SdkPrefs.INSTANCE.getExtPrefs().edit().putString(key, value).apply();
		}
		// apply() updates the in-memory values at once, so the reload already sees the change.
		RemoteConfig.Holder.INSTANCE.load();
	}

	/** Starts the ad server stand-in with the given data (null: its data file) and points the library at it. */
	public static AdServerStub server(String data) throws Exception {
		AdServerStub server = data == null ? AdServerStub.fromDataFile() : new AdServerStub(data);
		setExt("api_url", server.start());
		return server;
	}
}

package asia.eldeto.appmanager.free;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

/**
 * Plays the device's part for the tests and the start: installed apps, files on the storage, and
 * time for the app's background work.
 */
public final class Device {

	/** Registers an installed app whose archive is a small file of its own. */
	public static PackageInfo install(String pk, String label, String version, boolean system, boolean enabled) throws IOException {
		File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), pk + ".apk");
		FileUtils.writeStringToFile(apk, "archive of " + pk, "UTF-8");
		ApplicationInfo ai = new ApplicationInfo();
		ai.packageName = pk;
		ai.nonLocalizedLabel = label;
		ai.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		ai.enabled = enabled;
		ai.sourceDir = apk.getPath();
		ai.publicSourceDir = apk.getPath();
		PackageInfo info = new PackageInfo();
		info.packageName = pk;
		info.versionName = version;
		info.firstInstallTime = 1700000000000L + 86400000L * label.length();
		info.lastUpdateTime = info.firstInstallTime;
		info.applicationInfo = ai;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		return info;
	}

	public static File downloads() {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		dir.mkdirs();
		return dir;
	}

	/** Copies an archive that the build made with aapt (com.example.sample or com.example.other) into dir. */
	public static File putApk(File dir, String sample, String name) throws IOException {
		File out = new File(dir, name);
		try (InputStream in = Device.class.getResourceAsStream("/" + sample + ".apk")) {
			FileUtils.copyInputStreamToFile(in, out);
		}
		return out;
	}

	/** Runs the main looper until the condition holds, giving background threads time meanwhile. */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			Thread.sleep(10);
		}
		throw new AssertionError("timed out waiting");
	}

	/** Starts HomeActivity as Android does and waits until it holds the installed apps. */
	public static HomeActivity startHome() throws Exception {
		final HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.getDatas() != null;
			}
		});
		return activity;
	}

	private Device() {
	}
}

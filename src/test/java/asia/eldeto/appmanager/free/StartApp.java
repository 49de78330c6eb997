/*
 * Installs two user apps and a system app, puts an APK in downloads, and starts HomeActivity
 * through Device.startHome. It then prints each row of the first list as its two texts and renders
 * the whole window into a PNG.
 */
package asia.eldeto.appmanager.free;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start (README): plays the device, starts HomeActivity as Android does, prints the rows it
 * shows and writes target/screenshot.png. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Device.install("org.example.notes", "Notes", "2.0", false, true);
		Device.install("org.example.camera", "Camera", "1.4", false, true);
		Device.install("android.example.clock", "Clock", "9", true, true);
		Device.putApk(Device.downloads(), "com.example.sample", "sample.apk");
		final HomeActivity activity = Device.startHome();
		ListView list = (ListView) activity.findViewById(R.id.list);
		ListAdapter adapter = list.getAdapter();
		// The adapter null check stops the loop from failing when the list has no adapter set.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			System.out.println(((TextView) row.findViewById(android.R.id.text1)).getText() + " | "
					+ ((TextView) row.findViewById(android.R.id.text2)).getText());
		}
		View root = activity.getWindow().getDecorView();
		// The decor view is measured and laid out at a fixed 480×800, the bitmap's size, because
		// the test window is never given a real screen size; native graphics mode makes the draw
		// produce real pixels.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream throws if target
		// does not exist.
		try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/screenshot.png");
	}
}

/*
 * Checks that HomeActivity's first list shows the installed user apps by label. It installs a user
 * app and a system app, starts the activity through Device.startHome, and reads each adapter item
 * as AppInfo. Labels are resolved through the package manager and compared in adapter order.
 */
package asia.eldeto.appmanager.free;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.eldeto.core.frame.model.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void homeListsTheRegisteredUserAppsByLabel() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Device.install("org.example.notes", "Notes", "2.0", false, true);
		Device.install("android.example.clock", "Clock", "9", true, true);
		final HomeActivity activity = Device.startHome();
		ListAdapter adapter = ((ListView) activity.findViewById(R.id.list)).getAdapter();
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Labels come from AppInfo through the package manager, so they are the registered app
			// labels rather than package names.
			labels.add(((AppInfo) adapter.getItem(i)).getName(activity.getPackageManager()));
		}
		// The app itself is a user app too; the system app stays off this page.
		assertEquals("[App Manager, Notes]", labels.toString());
	}
}

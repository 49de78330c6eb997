/*
 * Robolectric tests that reach the APK page through the toolbar title popup, as a user does. They
 * check the listed rows, the all-storage filter, sharing, deleting, installing, and the state
 * without storage permission. Before each test, setUpDevice resets a storage folder under target
 * and grants write permission. openApkPage waits until the first page is an ApkFragment with the
 * expected row count, then lays out the list so that its child views exist for clicks.
 */
package asia.eldeto.appmanager.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import asia.eldeto.appmanager.core.SAFManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eldeto.core.frame.view.AbsHomeFragment;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The APK files page, reached from the toolbar title's popup as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class ApkPageTest {

	private HomeActivity activity;
	/**
	 * The pager's first page after openApkPage.
	 */
	private AbsHomeFragment<?> page;

	@Before
	public void setUpDevice() throws Exception {
		// On a device Downloads lies in the external storage, which the FileProvider's root names;
		// the provider keeps that root for the JVM, so the storage stays at one place.
		File storage = new File("target/storage").getAbsoluteFile();
		// Deleting the folder keeps files from an earlier test out of the rows and counts.
		FileUtils.deleteDirectory(storage);
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
		// badgeTapWithoutStorageAccessKeepsThePageLoading revokes this grant.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@Test
	public void listsDownloadsAndBackupFolderWithFailedFile() throws Exception {
		File sample = Device.putApk(Device.downloads(), "com.example.sample", "sample.apk");
		File backup = new File(Environment.getExternalStorageDirectory(), "MyBackups");
		File other = Device.putApk(backup, "com.example.other", "other.apk");
		// The backup folder is listed because of this SAF grant, so three rows are expected: the
		// two archives and the broken file.
		SAFManager.getInstance().grantNoRemovalSAFAccess(RuntimeEnvironment.getApplication(), backup, 0);
		File broken = new File(Device.downloads(), "broken.apk");
		// A text file named .apk is listed as a failed file, with its path as the sublabel.
		FileUtils.writeStringToFile(broken, "no archive", "UTF-8");
		openApkPage(3);
		List<String> rows = rows();
		assertTrue(rows.toString(), rows.contains("Sample : 1.0|" + dateAndSize(sample)));
		assertTrue(rows.toString(), rows.contains("Sample : 2.1|" + dateAndSize(other)));
		assertTrue(rows.toString(), rows.contains(activity.getString(R.string.notice_failed_file)
				+ "|path : " + broken.getAbsolutePath()));
	}

	@Test
	public void allStorageItemListsFileElsewhere() throws Exception {
		Device.putApk(Device.downloads(), "com.example.sample", "sample.apk");
		Device.putApk(new File(Environment.getExternalStorageDirectory(), "Far/away"), "com.example.other", "far.apk");
		// Before the filter only Downloads is searched, so the file under Far/away is missing.
		openApkPage(1);
		assertFalse(rows().toString().contains("Sample : 2.1"));
		shadowOf(activity).clickMenuItem(R.id.menu_apk_filter);
		// The filtered list reloads asynchronously, so the test polls for the new row.
		Device.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return rows().toString().contains("Sample : 2.1");
			}
		});
	}

	@Test
	public void sharingCheckedFileSendsContentUri() throws Exception {
		Device.putApk(Device.downloads(), "com.example.sample", "sample.apk");
		openApkPage(1);
		// Tapping a row checks it; the floating button then shares the checked files.
		clickRow(0);
		activity.findViewById(R.id.fab).performClick();
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", stream.getScheme());
		// The content URI's authority is the app id.
		assertEquals("asia.eldeto.appmanager.free", stream.getAuthority());
		assertTrue(stream.getPath(), stream.getPath().endsWith("/Download/sample.apk"));
		assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void deletingFileRemovesItFromDiskAndList() throws Exception {
		File sample = Device.putApk(Device.downloads(), "com.example.sample", "sample.apk");
		Device.putApk(Device.downloads(), "com.example.other", "other.apk");
		openApkPage(2);
		// Row order is not fixed, so the test picks the row of the sample archive.
		int row = rows().get(0).startsWith("Sample : 1.0") ? 0 : 1;
		clickRow(row);
		// A long press on the floating button asks for confirmation, and the positive button
		// deletes.
		activity.findViewById(R.id.fab).performLongClick();
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		// Runs the work the deletion posted to the main thread before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(sample.exists());
		assertEquals(1, rows().size());
		assertTrue(rows().get(0).startsWith("Sample : 2.1"));
	}

	@Test
	public void installingFileViewsPackageArchive() throws Exception {
		Device.putApk(Device.downloads(), "com.example.sample", "sample.apk");
		openApkPage(1);
		ListView list = list();
		// A long press on a row starts the install view.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/vnd.android.package-archive", view.getType());
		assertEquals("asia.eldeto.appmanager.free", view.getData().getAuthority());
	}

	@Test
	public void badgeTapWithoutStorageAccessKeepsThePageLoading() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Built here instead of through openApkPage, because no rows ever load.
		activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		activity.findViewById(R.id.navigation_spinner_title).performClick();
		ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(2);
		shadowOf(Looper.getMainLooper()).idle();
		((View) activity.findViewById(R.id.menu_badge_text).getParent()).performClick();
		TextView info = (TextView) activity.getViewPagerAdapter().getItemAt(0).getView().findViewById(R.id.info_text);
		assertEquals(View.VISIBLE, info.getVisibility());
		// The page keeps its loading adapter, so the info text still says loading.
		assertEquals(activity.getString(R.string.list_loading), info.getText().toString());
	}

	/** Starts the home screen, picks the APK page from the title's popup and waits for its rows. */
	private void openApkPage(final int count) throws Exception {
		activity = Device.startHome();
		activity.findViewById(R.id.navigation_spinner_title).performClick();
		// Item 2 of the popup is the APK group, matching index 2 of the adapter's page groups.
		ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(2);
		Device.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				page = activity.getViewPagerAdapter().getItemAt(0);
				// The type check matters: until the group switch is done, position 0 can still
				// hold the previous group's page.
				return page instanceof ApkFragment && page.getAdapter() != null && page.getAdapter().getCount() == count;
			}
		});
		// A ListView that was never measured and laid out has no child rows, so getChildAt would
		// return null.
		list().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list().layout(0, 0, 480, 800);
	}

	private ListView list() {
		return (ListView) page.getView().findViewById(R.id.list);
	}

	private void clickRow(int position) {
		list().performItemClick(list().getChildAt(position), position, 0);
	}

	private String dateAndSize(File file) {
		// Built to match the sublabel: the numeric date with year, a line break, then the size in
		// bytes.
		return DateUtils.formatDateTime(activity, file.lastModified(), DateUtils.FORMAT_SHOW_YEAR
				| DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE) + "\n" + file.length() + " B";
	}

	/** Each row as "label|sublabel". */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < page.getAdapter().getCount(); i++) {
			// A null convert view makes a fresh row for each item, so every item is read, not only
			// the ones laid out.
			View row = page.getAdapter().getView(i, null, list());
			rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + "|"
					+ ((TextView) row.findViewById(android.R.id.text2)).getText());
		}
		return rows;
	}
}

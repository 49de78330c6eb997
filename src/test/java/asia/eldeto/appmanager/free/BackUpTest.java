/*
 * Robolectric tests that back up the two installed user apps through BackUpService and check the
 * backup settings dialog. askBackUp checks rows on the user page, long-presses the floating button
 * and confirms. That records a service intent, which runStartedService turns into a running
 * BackUpService. The service copies each app's archive, the cache-dir file Device.install wrote,
 * into the default backup folder on a background thread. waitForNotice therefore polls the home
 * screen's notice text while the main looper runs, and read then compares the copied files.
 */
package asia.eldeto.appmanager.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eldeto.core.frame.model.AppInfo;
import com.eldeto.core.frame.storage.SAFInfo;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import asia.eldeto.appmanager.core.GlobalState;
import asia.eldeto.appmanager.core.SAFManager;

/**
 * Backing up apps from the user page through the real BackUpService, and the backup settings.
 */
@RunWith(RobolectricTestRunner.class)
public class BackUpTest {

	private HomeActivity activity;
	/**
	 * Controller of the latest service run; runStartedService replaces it and stopService destroys
	 * it after each test.
	 */
	private ServiceController<BackUpService> service;

	@Before
	public void start() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Each archive holds "archive of " plus the package name, which is what read expects to
		// find in the copies.
		Device.install("org.example.notes", "Notes", "2.0", false, true);
		Device.install("org.example.camera", "Camera", "1.4", false, true);
		activity = Device.startHome();
	}

	/** The system destroys a service that stopped itself; Robolectric leaves that to the test. */
	@After
	public void stopService() {
		if (service != null) service.destroy();
	}

	@Test
	public void backingUpTwoAppsWritesTheirApksAndShowsProgressThenTheCount() throws Exception {
		backUp();
		// The progress notice takes the two values 2 and 2; the final notice takes the count of
		// copied apps.
		waitForNotice(activity.getString(R.string.notice_backup_progress, 2, 2));
		waitForNotice(activity.getString(R.string.notice_backup_complete, 2));
		assertEquals("archive of org.example.notes", read("org.example.notes_2.0.apk"));
		assertEquals("archive of org.example.camera", read("org.example.camera_1.4.apk"));
		// Destroyed before the second run so that the next start builds a new service.
		service.destroy();

		// This switch turns on naming copies by label, so the second run writes Notes_2.0.apk
		// instead of the package-based name.
		settings().findViewById(R.id.backup_setting_save_apk_name).performClick();
		backUp();
		waitForNotice(activity.getString(R.string.notice_backup_complete, 2));
		assertEquals("archive of org.example.notes", read("Notes_2.0.apk"));
		assertEquals("archive of org.example.camera", read("Camera_1.4.apk"));
	}

	@Test
	public void withTheHomeScreenGoneTheResultIsANotification() throws Exception {
		// With starting false the service is expected to report through a system notification
		// instead of the on-screen notice.
		HomeActivity.starting = false;
		backUp();
		final NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Device.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits for exactly one notification whose title is the completion title, since
				// earlier progress notifications may have had other titles.
				return shadowOf(manager).getAllNotifications().size() == 1 && activity.getString(R.string.notice_backup_bar_complete)
						.equals(shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentTitle());
			}
		});
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals(activity.getString(R.string.notice_backup_bar_complete_message, 2), shadowOf(notification).getContentText());
		assertEquals("archive of org.example.notes", read("org.example.notes_2.0.apk"));
	}

	@Test
	public void aPackageWhoseCopyCantBeWrittenIsListedInTheFailureDialog() throws Exception {
		// A directory already sits at the target name, so writing Notes' copy fails, while
		// Camera's copy is still written.
		assertTrue(new File(folder(), "org.example.notes_2.0.apk").mkdirs());
		backUp();
		waitForNotice(activity.getString(R.string.notice_backup_failed, 1));
		// After a failure, tapping the notice frame opens a dialog listing each failed app, with
		// its label in text1 and its package in text2.
		activity.findViewById(R.id.notification_frame).performClick();
		ListView list = latestDialog().getListView();
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Notes", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		assertEquals("org.example.notes", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
		assertEquals("archive of org.example.camera", read("org.example.camera_1.4.apk"));
	}

	@Test
	public void anAppWhoseArchiveIsGoneCountsAsFailed() throws Exception {
		// Removes the file the package's source dir points to, so there is nothing to copy and the
		// app counts as one failure.
		assertTrue(new File(activity.getCacheDir(), "org.example.notes.apk").delete());
		backUp();
		waitForNotice(activity.getString(R.string.notice_backup_failed, 1));
	}

	@Test
	public void tappingTheFrameWhileABackupRunsCancelsIt() throws Exception {
		backUp();
		waitForNotice(activity.getString(R.string.notice_backup_progress, 2, 2));
		// Tapping the frame during a run cancels it. The cancel toast is awaited, and the notice
		// must not reach the completion for both apps.
		activity.findViewById(R.id.notification_frame).performClick();
		Device.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.getString(R.string.notice_backup_chancel).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertNotEquals(activity.getString(R.string.notice_backup_complete, 2), notice());
	}

	@Test
	public void appsAskedForOnceTheRunHasPassedItsLastPackageGetANewRun() throws Exception {
		askBackUp("org.example.notes");
		runStartedService();
		Device.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return new File(folder(), "org.example.notes_2.0.apk").exists();
			}
		});
		// The run has passed its last package and waits a second before it reports.
		Thread.sleep(200);
		askBackUp("org.example.camera");
		// The first run still reports only its own single app; the late request does not join it.
		waitForNotice(activity.getString(R.string.notice_backup_complete, 1));
		service.destroy();
		// Advances the main looper by one second, so work posted with that delay runs before the
		// next service starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		runStartedService();
		// The new run reports a count of 2 and writes Camera's copy.
		waitForNotice(activity.getString(R.string.notice_backup_complete, 2));
		assertEquals("archive of org.example.camera", read("org.example.camera_1.4.apk"));
	}

	@Test
	public void backUpSettingsStoreTheSwitchesAndTheFolder() throws Exception {
		View view = settings();
		// Each switch starts on; one click turns off the confirm dialog for single and for
		// multiple backups, and turns on label-based names.
		view.findViewById(R.id.backup_setting_conf_single).performClick();
		view.findViewById(R.id.backup_setting_conf_multi).performClick();
		view.findViewById(R.id.backup_setting_save_apk_name).performClick();
		assertFalse(GlobalState.getBackupDialogShow(activity, false));
		assertFalse(GlobalState.getBackupDialogShow(activity, true));
		assertTrue(GlobalState.getSaveApkFileName(activity));

		view.findViewById(R.id.backup_setting_change_path).performClick();
		// Confirming the change-path dialog opens the system folder picker for a document tree.
		latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
		assertEquals(2122, picker.requestCode);
		Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Backups");
		// The result carries a tree on the primary volume named Backups. The app maps it to the
		// folder of that name on external storage and keeps a persisted permission on the tree.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
		String path = new File(Environment.getExternalStorageDirectory(), "Backups").getAbsolutePath();
		assertEquals(path, GlobalState.getBackUpOutPath(activity));
		assertEquals(tree, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
		// After the result the settings dialog is shown again, and its summary shows the new path.
		View reopened = latestDialog().getCustomView();
		TextView summary = (TextView) reopened.findViewById(R.id.backup_setting_change_path_summary);
		assertEquals(activity.getString(R.string.menu_backup_now_path, path), summary.getText().toString());

		reopened.findViewById(R.id.backup_setting_change_default).performClick();
		// Resetting to the default path also gives up the persisted tree permission.
		assertEquals(GlobalState.getDefaultBackUpOutPath(), GlobalState.getBackUpOutPath(activity));
		assertEquals(activity.getString(R.string.menu_backup_now_path, GlobalState.getDefaultBackUpOutPath()), summary.getText().toString());
		assertTrue(activity.getContentResolver().getPersistedUriPermissions().isEmpty());
	}

	@Test
	public void createFileReplacesAnExistingFileOnlyWhenTold() throws Exception {
		FileUtils.writeStringToFile(new File(folder(), "a.apk"), "old", "UTF-8");
		SAFInfo info = SAFManager.getInstance().createSAFInfo(activity);
		DocumentFile dir = info.getDocumentFileFromTree(activity);
		// The target already exists. With the replace flag false the call returns false and leaves
		// the old text; with true it overwrites.
		assertFalse(info.createFile(activity, IOUtils.toInputStream("new", "UTF-8"), dir, "a.apk", "apk", false));
		assertEquals("old", read("a.apk"));
		assertTrue(info.createFile(activity, IOUtils.toInputStream("new", "UTF-8"), dir, "a.apk", "apk", true));
		assertEquals("new", read("a.apk"));
	}

	/** Checks both apps on the user page, long-presses the floating button, confirms, and runs the service it starts. */
	private void backUp() {
		// The prefix matches both installed apps but not this app, so two apps are backed up.
		askBackUp("org.example.");
		runStartedService();
	}

	/** Checks the apps on the user page whose package starts with prefix, long-presses the floating button and confirms. */
	private void askBackUp(String prefix) {
		ListView list = (ListView) activity.findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each matching row gets an item click with no view, which checks it for the later
			// long-press.
			if (((AppInfo) list.getAdapter().getItem(i)).pk.startsWith(prefix)) list.performItemClick(null, i, i);
		}
		// A long-press on the floating button asks to back up the checked apps; the positive
		// button confirms and records the service start.
		activity.findViewById(R.id.fab).performLongClick();
		latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
	}

	private void runStartedService() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Builds the service from the recorded intent and delivers the start command with flags 0
		// and start id 1.
		service = Robolectric.buildService(BackUpService.class, intent).create().startCommand(0, 1);
	}

	private View settings() {
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_backup_settings));
		return latestDialog().getCustomView();
	}

	private static MaterialDialog latestDialog() {
		return (MaterialDialog) ShadowDialog.getLatestDialog();
	}

	private String notice() {
		return ((TextView) activity.findViewById(R.id.notification_text)).getText().toString();
	}

	private void waitForNotice(final String text) throws Exception {
		// Device.waitUntil tries up to 500 rounds of idling and 10 ms sleeps, then fails with an
		// AssertionError.
		Device.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(notice());
			}
		});
	}

	private static File folder() {
		// Copies land in the default backup path unless a test changes the folder.
		return new File(GlobalState.getDefaultBackUpOutPath());
	}

	private static String read(String name) throws Exception {
		return FileUtils.readFileToString(new File(folder(), name), "UTF-8");
	}
}

/*
 * Robolectric tests for HomeActivity's page groups, view settings, start-up permission dialog and
 * pause handling, plus PauseHandler and Converter on their own. The helpers install apps through
 * Device and start the activity with start, which blocks until getDatas is set. choose then
 * switches groups through the title popup, and assertGroup and assertRows check what the activity
 * shows. Dialogs are read from ShadowDialog. Because earlier activities can still receive
 * broadcasts, dialogsOf counts only one activity's dialogs.
 */
package asia.eldeto.appmanager.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import asia.eldeto.appmanager.core.GlobalState;
import asia.eldeto.appmanager.core.PauseHandler;
import asia.eldeto.appmanager.core.SystemDisableFragment;
import asia.eldeto.appmanager.core.SystemEnableFragment;
import asia.eldeto.appmanager.core.UserFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eldeto.core.frame.app.Converter;
import com.eldeto.core.frame.view.AbsHomeFragment;
import com.eldeto.core.frame.view.BaseNavigationAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class HomeFrameTest {

	/**
	 * setup runs create, start and resume, and then this polls until getDatas is non-null, so
	 * assertions that read lists right after start see the loaded data.
	 */
	private static ActivityController<HomeActivity> start(Intent intent) throws Exception {
		final ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class, intent).setup();
		Device.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return c.get().getDatas() != null;
			}
		});
		return c;
	}

	private static HomeActivity startWithApps() throws Exception {
		// Storage access is granted up front; permissionDialogOnStartUntilDontShowAgain starts
		// without it and gets the permission dialog instead.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// One org.example user app and two android.example apps whose last flag differs, so that
		// both system pages have a first row for assertRows to check.
		Device.install("org.example.notes", "Notes", "2.0", false, true);
		Device.install("android.example.clock", "Clock", "9", true, true);
		Device.install("android.example.radio", "Radio", "3", true, false);
		return start(null).get();
	}

	private static MaterialDialog dialog() {
		return (MaterialDialog) ShadowDialog.getLatestDialog();
	}

	/** Earlier tests' activities stay registered with the LocalBroadcastManager singleton: count this one's dialogs. */
	private static int dialogsOf(Activity a) {
		int n = 0;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Dialogs are matched by identity of the builder's context, so a dialog from an older
			// activity is never counted here.
			if (((MaterialDialog) d).getBuilder().getContext() == a) n++;
		}
		return n;
	}

	/**
	 * group is the position in the title popup list; idling the main looper runs the work the
	 * click posts before the caller asserts.
	 */
	private static void choose(HomeActivity a, int group) {
		a.findViewById(R.id.navigation_spinner_title).performClick();
		ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(group);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of the views shown under v. */
	private static String texts(View v) {
		// Hidden subtrees add nothing, and each TextView ends with "|", so a whole label can be
		// matched, e.g. tabs "A|B|" contain "A|" but not a label that merely starts with A.
		if (v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof TextView) return ((TextView) v).getText() + "|";
		String s = "";
		// The instanceof test in the condition makes views that are neither TextView nor ViewGroup
		// contribute "".
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			s += texts(((ViewGroup) v).getChildAt(i));
		}
		return s;
	}

	private static void assertGroup(HomeActivity a, int title, int icon, Class<?>... pages) {
		assertEquals(a.getString(title), ((TextView) a.findViewById(R.id.navigation_spinner_title)).getText().toString());
		// The fab's drawable is compared by the resource id it was created from, not by pixels.
		assertEquals(icon, shadowOf(((ImageView) a.findViewById(R.id.fab)).getDrawable()).getCreatedFromResId());
		BaseNavigationAdapter adapter = a.getViewPagerAdapter();
		assertEquals(pages.length, adapter.getCount());
		for (int i = 0; i < pages.length; i++) {
			assertTrue(pages[i].isInstance(adapter.getItemAt(i)));
		}
	}

	/** The first row of every page held shows the package name at the given text size. */
	private static void assertRows(HomeActivity a, String pk, float size) {
		// Only the fragments the adapter currently holds are checked, keyed by page position; the
		// settings test expects two on the system group.
		SparseArray<AbsHomeFragment<?>> pages = a.getViewPagerAdapter().getFragments();
		for (int i = 0; i < pages.size(); i++) {
			ListView list = (ListView) pages.valueAt(i).getView().findViewById(R.id.list);
			// Row 0 is built fresh with a null convertView, so it reflects the current settings
			// rather than a recycled view.
			View row = list.getAdapter().getView(0, null, list);
			// The row's own text is the failure message, which shows what was displayed instead of
			// the package name.
			assertTrue(texts(row), texts(row).contains(pk));
			assertEquals(size, ((TextView) row.findViewById(android.R.id.text1)).getTextSize(), 0.01f);
		}
	}

	@Test
	public void titlePopupSwitchesPageGroups() throws Exception {
		HomeActivity a = startWithApps();
		// The activity opens on group 0, the user group, with a single page.
		assertGroup(a, R.string.fragment_title_user, R.drawable.ic_delete_white_24dp, UserFragment.class);
		choose(a, 1);
		assertGroup(a, R.string.fragment_title_system, R.drawable.ic_search_white_24dp,
				SystemEnableFragment.class, SystemDisableFragment.class);
		String tabs = texts(a.findViewById(R.id.tabs));
		assertTrue(tabs, tabs.contains(a.getString(R.string.page_title_system_enable) + "|")
				&& tabs.contains(a.getString(R.string.page_title_system_disable) + "|"));
		choose(a, 2);
		assertGroup(a, R.string.fragment_title_apk, R.drawable.ic_share_variant_white_24dp, ApkFragment.class);
	}

	@Test
	public void viewSettingsReachEveryPageAndDarkThemeRestartsOnSameGroup() throws Exception {
		final HomeActivity a = startWithApps();
		choose(a, 1);
		a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_view_settings));
		View settings = dialog().getCustomView();
		// Turning on package display makes rows show package names, which assertRows looks for.
		settings.findViewById(R.id.view_setting_package_show).performClick();
		SeekBar seek = (SeekBar) settings.findViewById(R.id.view_setting_text_size_seek);
		seek.setProgress(7);
		// setProgress alone does not call onStopTrackingTouch, so the test calls the listener
		// itself to apply the size as a finger release would; progress 7 is expected to show 120%
		// and set the scale to 1.2.
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		assertEquals("120%", ((TextView) settings.findViewById(R.id.view_setting_text_size_progress)).getText());
		assertEquals(1.2f, GlobalState.getBaseTextScale(a), 0.001f);
		// Expected row text size is the normal list dimension times 1.2.
		float size = a.getResources().getDimension(R.dimen.list_text_size_normal) * 1.2f;
		assertEquals(2, a.getViewPagerAdapter().getFragments().size());
		assertRows(a, "android.example.", size);
		// The APK is placed in downloads before switching, and the wait below lasts until the APK
		// page's adapter has a row, so assertRows checks the new page too.
		Device.putApk(Device.downloads(), "com.example.sample", "sample.apk");
		choose(a, 2);
		Device.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return a.getViewPagerAdapter().getItemAt(0).getAdapter().getCount() > 0;
			}
		});
		assertRows(a, "com.example.sample", size);

		settings.findViewById(R.id.view_setting_theme_dark).performClick();
		// Picking the dark theme and confirming starts a new activity; its intent is replayed
		// through start, and the new activity must use the dark theme and reopen on group 2, where
		// the old one was left.
		dialog().getActionButton(DialogAction.POSITIVE).performClick();
		Intent restart = shadowOf(a).getNextStartedActivity();
		HomeActivity b = start(restart).get();
		assertEquals(R.style.AppTheme_Dark, (int) shadowOf(b).callGetThemeResId());
		assertGroup(b, R.string.fragment_title_apk, R.drawable.ic_share_variant_white_24dp, ApkFragment.class);
	}

	@Test
	public void permissionDialogOnStartUntilDontShowAgain() throws Exception {
		// No storage permission is granted here, so starting shows the permission dialog.
		HomeActivity a = start(null).get();
		MaterialDialog d = dialog();
		assertEquals(a.getString(R.string.permission_dialog_title), d.getTitleView().getText().toString());
		d.getActionButton(DialogAction.NEGATIVE).performClick();
		start(null);
		// After the negative button, a second start shows no new dialog, so the latest dialog is
		// still d.
		assertSame(d, dialog());
	}

	@Test
	public void pausedActivityKeepsSearchResultUntilResume() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ActivityController<HomeActivity> c = start(null);
		// The activity is paused before the search-complete broadcast, so the dialog it triggers
		// has to wait for resume.
		c.pause();
		LocalBroadcastManager.getInstance(c.get()).sendBroadcast(
				new Intent("com.eldeto.core.frame.storage.INTENT_GRANT_ALL_SEARCHING_COMPLETE"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, dialogsOf(c.get()));
		c.resume();
		assertEquals(1, dialogsOf(c.get()));
		// The deferred dialog appears once on resume, titled with the backup settings string.
		assertEquals(c.get().getString(R.string.menu_backup_settings), dialog().getTitleView().getText().toString());
	}

	@Test
	public void pauseHandlerProcessesStoredMessagesInOrder() {
		final List<Integer> seen = new ArrayList<Integer>();
		PauseHandler handler = new PauseHandler() {
			@Override
			protected boolean storeMessage(Message message) {
				// Only messages with what 0 are refused while paused; they are neither stored nor
				// processed, so 0 never reaches seen.
				return message.what != 0;
			}

			@Override
			protected void processMessage(Message message) {
				seen.add(message.what);
			}
		};
		handler.pause();
		for (int what : new int[] {2, 0, 1, 3}) {
			handler.handleMessage(handler.obtainMessage(what));
		}
		assertTrue(seen.isEmpty());
		handler.resume();
		handler.handleMessage(handler.obtainMessage(4));
		// Resume replays the stored 2, 1 and 3 in arrival order, and 4 follows after; 0 is absent
		// because storeMessage refused it.
		assertEquals("[2, 1, 3, 4]", seen.toString());
	}

	@Test
	public void fileSizeStepsUnitsBy1024AndRoundsToTheGivenPart() {
		// Below 1024 the size stays in bytes; 1536/1024 gives 1.5 KB, 1234567/1048576 ≈ 1.1774
		// rounds to 1.18 MB at hundredths, and 2684354560/1024³ is exactly 2.5 GB, which needs a
		// long.
		assertEquals("1023 B", Converter.convertFileSize(1023, 100));
		assertEquals("1.5 KB", Converter.convertFileSize(1536, 100));
		assertEquals("1.18 MB", Converter.convertFileSize(1234567, 100));
		assertEquals("2.5 GB", Converter.convertFileSize(2684354560L, 100));
	}
}

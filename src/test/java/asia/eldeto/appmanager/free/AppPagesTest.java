/*
 * Robolectric tests that drive HomeActivity against apps registered in the shadow package manager
 * by Device.install. Each test then reads the pages' adapters to check what every page lists, the
 * badge and floating button, tap actions, uninstalling, package broadcasts, sorting and
 * Disablable. Apps and intent handlers are registered first, then start builds the activity and,
 * for group 1, switches from the title popup. Row views are rebuilt from a page's adapter by row
 * and rows, and menu list dialogs are answered by choose. Apps installed after start reach the
 * pages only through broadcast, which sends the package intent and idles the main looper.
 */
package asia.eldeto.appmanager.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.setting.myutil.Disablable;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.eldeto.core.frame.view.AbsHomeFragment;
import com.melnykov.fab.FloatingActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The three app pages, through HomeActivity with apps registered in the package manager.
 */
@RunWith(RobolectricTestRunner.class)
public class AppPagesTest {

	/** This app is a user app too. */
	private static final String SELF = "App Manager : 1.0";

	/**
	 * Shared by all helpers: its package manager shadow holds the installed apps and the intent
	 * handlers.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void eachPageListsTheAppsOfItsRule() throws Exception {
		// In group 0, page 0 shows user apps; in group 1, page 0 shows enabled system apps and
		// page 1 shows disabled ones. Radio is system and disabled.
		Device.install("org.example.notes", "Notes", "2.0", false, true);
		Device.install("android.example.clock", "Clock", "9", true, true);
		Device.install("android.example.home", "Launcher", "3", true, true);
		Device.install("android.example.radio", "Radio", "1.1", true, false);
		// Makes Launcher the home app, so its system row is expected to show the not_diable_flg
		// marker.
		handle(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), "android.example.home");
		HomeActivity activity = start(0);
		// This app comes first, ahead of the one installed user app.
		assertEquals(Arrays.asList(SELF, "Notes : 2.0"), rows(activity, 0));
		assertEquals(View.GONE, row(activity, 0, 1).findViewById(R.id.not_diable_flg).getVisibility());
		group(activity, 1);
		assertEquals(Arrays.asList("Clock : 9", "Launcher : 3"), rows(activity, 0));
		// Clock is a plain enabled system app, so it shows no marker; Launcher, the home handler,
		// does.
		assertEquals(View.GONE, row(activity, 0, 0).findViewById(R.id.not_diable_flg).getVisibility());
		assertEquals(View.VISIBLE, row(activity, 0, 1).findViewById(R.id.not_diable_flg).getVisibility());
		assertEquals(Arrays.asList("Radio : 1.1"), rows(activity, 1));
	}

	/**
	 * This app is one of three user rows here, which is where the count of 3 comes from.
	 */
	@Test
	public void checkingRowsCountsOnTheBadgeAndShowsTheFloatingButton() throws Exception {
		Device.install("org.example.notes", "Notes", "2.0", false, true);
		Device.install("org.example.camera", "Camera", "1.4", false, true);
		HomeActivity activity = start(0);
		FloatingActionButton fab = (FloatingActionButton) activity.findViewById(R.id.fab);
		TextView badge = (TextView) activity.findViewById(R.id.menu_badge_text);
		// Clicking the row's check view of the second row checks it, and the badge then counts
		// one.
		row(activity, 0, 1).findViewById(R.id.check).performClick();
		assertEquals("1", badge.getText().toString());
		assertTrue(fab.isVisible());
		assertTrue(((CheckBox) row(activity, 0, 1).findViewById(android.R.id.checkbox)).isChecked());
		((View) badge.getParent()).performClick();
		assertEquals(View.GONE, badge.getVisibility());
		assertFalse(fab.isVisible());
		assertFalse(((CheckBox) row(activity, 0, 1).findViewById(android.R.id.checkbox)).isChecked());
		((View) badge.getParent()).performClick();
		assertEquals("3", badge.getText().toString());
		assertTrue(fab.isVisible());
	}

	@Test
	public void tapAndLongTapStartTheChosenActions() throws Exception {
		Device.install("org.example.notes", "Notes", "2.0", false, true);
		HomeActivity activity = start(0);
		// Tapping a row is set to open App details. Until a handler is registered, the tap only
		// gives the not-found toast.
		choose(activity, R.id.menu_action_click, "App details");
		tap(activity, false);
		assertEquals(activity.getString(R.string.notice_intent_notfound), ShadowToast.getTextOfLatestToast());
		handle(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:org.example.notes")), "com.android.settings");
		tap(activity, false);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
		assertEquals("package:org.example.notes", started.getDataString());
		// Long-tapping is set to open the Store page, which resolves only after the market intent
		// is registered below.
		choose(activity, R.id.menu_action_longclick, "Store page");
		handle(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.example.notes")), "com.android.settings");
		tap(activity, true);
		started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("market://details?id=org.example.notes", started.getDataString());
	}

	@Test
	public void floatingButtonUninstallsTheCheckedUserAppsAndTheRemovalDropsTheRow() throws Exception {
		Device.install("org.example.notes", "Notes", "2.0", false, true);
		Device.install("org.example.camera", "Camera", "1.4", false, true);
		// Both uninstall intents need a handler, or no activity is recorded for them.
		handle(new Intent(Intent.ACTION_DELETE, Uri.parse("package:org.example.notes")), "com.android.settings");
		handle(new Intent(Intent.ACTION_DELETE, Uri.parse("package:org.example.camera")), "com.android.settings");
		HomeActivity activity = start(0);
		((View) activity.findViewById(R.id.menu_badge_text).getParent()).performClick();
		activity.findViewById(R.id.fab).performClick();
		List<String> uninstalled = new ArrayList<String>();
		// Drains every activity the button started, in start order.
		for (Intent in; (in = shadowOf(activity).getNextStartedActivity()) != null; ) {
			assertEquals(Intent.ACTION_DELETE, in.getAction());
			uninstalled.add(in.getDataString());
		}
		// This app itself is checked too; its uninstall has no handler here. Newest first.
		assertEquals(Arrays.asList("package:org.example.notes", "package:org.example.camera"), uninstalled);
		// The package leaves the package manager before the broadcast, so the reload after the
		// broadcast no longer finds it.
		shadowOf(app.getPackageManager()).deletePackage("org.example.notes");
		broadcast(Intent.ACTION_PACKAGE_REMOVED, "org.example.notes");
		assertEquals(Arrays.asList(SELF, "Camera : 1.4"), rows(activity, 0));
	}

	@Test
	public void floatingButtonOpensTheDetailsOfTheCheckedSystemApps() throws Exception {
		Device.install("android.example.clock", "Clock", "9", true, true);
		handle(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:android.example.clock")), "com.android.settings");
		// Group 1: the floating button acts on system apps here, opening their details rather than
		// uninstalling them.
		HomeActivity activity = start(1);
		row(activity, 0, 0).findViewById(R.id.check).performClick();
		activity.findViewById(R.id.fab).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
		assertEquals("package:android.example.clock", started.getDataString());
	}

	@Test
	public void floatingButtonFollowsASwipeBetweenTheSystemTabs() throws Exception {
		Device.install("android.example.clock", "Clock", "9", true, true);
		HomeActivity activity = start(1);
		FloatingActionButton fab = (FloatingActionButton) activity.findViewById(R.id.fab);
		row(activity, 0, 0).findViewById(R.id.check).performClick();
		// Page 1 has nothing checked, so the button hides. Back on page 0 it returns, because the
		// check on Clock is kept.
		activity.getViewPager().setCurrentItem(1);
		assertFalse(fab.isVisible());
		activity.getViewPager().setCurrentItem(0);
		assertTrue(fab.isVisible());
	}

	@Test
	public void packageBroadcastsAddAndMoveApps() throws Exception {
		Device.install("android.example.clock", "Clock", "9", true, true);
		HomeActivity activity = start(1);
		// Installed after start, so only the ADDED broadcast makes the app appear on the page.
		Device.install("android.example.radio", "Radio", "1.1", true, true);
		broadcast(Intent.ACTION_PACKAGE_ADDED, "android.example.radio");
		assertEquals(Arrays.asList("Clock : 9", "Radio : 1.1"), rows(activity, 0));
		// Reinstalling the same package as disabled, followed by CHANGED, moves it from the
		// enabled page to the disabled one.
		Device.install("android.example.radio", "Radio", "1.1", true, false);
		broadcast(Intent.ACTION_PACKAGE_CHANGED, "android.example.radio");
		assertEquals(Arrays.asList("Clock : 9"), rows(activity, 0));
		assertEquals(Arrays.asList("Radio : 1.1"), rows(activity, 1));
	}

	@Test
	public void sortingByNameTwiceReversesTheOrder() throws Exception {
		// Install dates follow the label's length: Bee and Cat first, Antelope last.
		Device.install("org.example.b", "Bee", "1", false, true);
		// Labels of length 3, 8 and 3 give install times of base plus 3, 8 and 3 days, so Antelope
		// is the newest.
		Device.install("org.example.a", "Antelope", "1", false, true);
		Device.install("org.example.c", "Cat", "1", false, true);
		HomeActivity activity = start(0);
		choose(activity, R.id.menu_sort, "Install date");
		assertEquals(Arrays.asList(SELF, "Bee : 1", "Cat : 1", "Antelope : 1"), rows(activity, 0));
		// By name, "Antelope" sorts before "App Manager" because n comes before p. Choosing Name
		// again reverses the whole list.
		choose(activity, R.id.menu_sort, "Name");
		assertEquals(Arrays.asList("Antelope : 1", SELF, "Bee : 1", "Cat : 1"), rows(activity, 0));
		choose(activity, R.id.menu_sort, "Name");
		assertEquals(Arrays.asList("Cat : 1", "Bee : 1", SELF, "Antelope : 1"), rows(activity, 0));
	}

	@Test
	public void disablableRefusesThePlatformSignedAndTheHomeLauncher() throws Exception {
		// Two distinct signatures: the one carried by the "android" package and a different one.
		Signature platform = new Signature("0a0b");
		// The Phone app shares the "android" package's signature and is refused. Clock carries
		// another signature and is allowed.
		sign(Device.install("android", "Android System", "15", true, true), platform);
		sign(Device.install("android.example.phone", "Phone", "1", true, true), platform);
		sign(Device.install("android.example.clock", "Clock", "9", true, true), new Signature("0c0d"));
		Device.install("android.example.home", "Launcher", "3", true, true);
		// Launcher has no signature set; it is refused only because it handles the home intent.
		handle(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), "android.example.home");
		Disablable disablable = Disablable.getInstance(app);
		assertFalse(disablable.isDisablable("android"));
		assertFalse(disablable.isDisablable("android.example.phone"));
		assertFalse(disablable.isDisablable("android.example.home"));
		assertTrue(disablable.isDisablable("android.example.clock"));
	}

	/** Starts the home screen, waits for the apps and shows the page group from the title's popup. */
	private HomeActivity start(int group) throws Exception {
		// Storage access is granted before the activity is built, not asked for during the test.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		final HomeActivity activity = Device.startHome();
		if (group > 0) {
			group(activity, group);
		}
		return activity;
	}

	private void group(HomeActivity activity, int group) {
		// The page group is picked from the popup opened by the toolbar title; position 0 is the
		// default group.
		activity.findViewById(R.id.navigation_spinner_title).performClick();
		shadowOf(app).getLatestListPopupWindow().performItemClick(group);
		// Runs the work posted on the main looper, so the pager holds the new group's pages before
		// the test reads them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AbsHomeFragment<?> page(HomeActivity activity, int position) {
		return activity.getViewPagerAdapter().getItemAt(position);
	}

	private static View row(HomeActivity activity, int position, int index) {
		// Builds a fresh row from the adapter with no recycled view or parent. Clicks on it
		// therefore reach the adapter's own listeners, not an on-screen row.
		return page(activity, position).getAdapter().getView(index, null, null);
	}

	private static List<String> rows(HomeActivity activity, int position) {
		List<String> rows = new ArrayList<String>();
		BaseAdapter adapter = page(activity, position).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row's text1 holds "label : version", which is what the expected lists compare
			// against.
			rows.add(((TextView) row(activity, position, i).findViewById(android.R.id.text1)).getText().toString());
		}
		return rows;
	}

	/** Taps or long-taps the second row (the first is this app). */
	private static void tap(HomeActivity activity, boolean longTap) {
		// The list is taken from page 0's fragment view, so taps always go to the first page of
		// the current group.
		ListView list = (ListView) page(activity, 0).getView().findViewById(R.id.list);
		View row = row(activity, 0, 1);
		if (longTap) {
			// Calls the long-click listener directly with position 1 and id 1, rather than
			// simulating a touch.
			list.getOnItemLongClickListener().onItemLongClick(list, row, 1, 1);
		} else {
			list.performItemClick(row, 1, 1);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the menu item's list dialog and picks the entry with that label. */
	private static void choose(HomeActivity activity, int menuItem, String label) {
		shadowOf(activity).clickMenuItem(menuItem);
		MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
		ListView list = dialog.getListView();
		// Every entry whose text equals the label is clicked; the result dialog is read
		// afterwards.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (label.equals(list.getAdapter().getItem(i).toString())) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Registers an activity of the package pk that resolves the intent. */
	private void handle(Intent intent, String pk) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = pk;
		// Any activity name serves; the shadow only needs a ResolveInfo for the exact intent.
		info.activityInfo.name = pk + ".Handler";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	private void broadcast(String action, String pk) {
		// Uses the "package:" data form that package broadcasts carry, then idles the main looper
		// so the app's receiver runs and the pages reload.
		app.sendBroadcast(new Intent(action, Uri.parse("package:" + pk)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void sign(PackageInfo info, Signature signature) {
		// Installing again replaces the earlier registration of the same package, now carrying the
		// signature.
		info.signatures = new Signature[]{signature};
		shadowOf(app.getPackageManager()).installPackage(info);
	}
}

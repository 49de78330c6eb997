/*
 * Robolectric tests for the help screen, the info dialog with its contact, store and ad buttons,
 * and the menu items that open system usage screens. Each test builds HomeActivity without waiting
 * for its app list, since none of these checks reads the pages. Dialogs are opened through
 * onOptionsItemSelected and read from ShadowDialog's latest dialog. resolve registers a settings
 * handler for an intent; the store button and usage items act only once such a handler exists.
 */
package asia.eldeto.appmanager.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.idunnololz.widgets.AnimatedExpandableListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The help screen, the info dialog with the ad choice, and the system-screen menu items. */
@RunWith(RobolectricTestRunner.class)
public class HelpInfoTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void grant() {
		// Storage access is granted before every test, ahead of any activity start.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	private HomeActivity start() {
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	private MaterialDialog menu(HomeActivity home, int id) {
		home.onOptionsItemSelected(new RoboMenuItem(id));
		return (MaterialDialog) ShadowDialog.getLatestDialog();
	}

	private static String text(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
	}

	/**
	 * Registers the settings package as handler, so the app's own check that the intent resolves
	 * succeeds.
	 */
	private void resolve(Intent intent) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.android.settings";
		info.activityInfo.name = "Handler";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	@Test
	public void helpShowsFiveGroupsThatExpandToTheirMessages() {
		HomeActivity home = start();
		home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_help));
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
		// Starts the help screen from the exact intent home recorded.
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
		AnimatedExpandableListView list = (AnimatedExpandableListView) help.findViewById(R.id.help_list);
		assertEquals(5, list.getAdapter().getCount());
		assertEquals(app.getString(R.string.help_common_title), text(list, 0));

		// With every group collapsed, flat position 0 is group 0. Expanding it puts its message at
		// position 1, and clicking it again collapses it back to five rows.
		list.performItemClick(null, 0, 0);
		assertTrue(list.isGroupExpanded(0));
		assertEquals(app.getString(R.string.help_common_message), text(list, 1));
		list.performItemClick(null, 0, 0);
		assertEquals(5, list.getAdapter().getCount());

		// Group 4 sits at flat position 4 only because all groups above it are collapsed; its
		// message, at position 5, names the backup folder under Downloads.
		list.performItemClick(null, 4, 4);
		assertTrue(text(list, 5).contains(new File(Device.downloads(), "eldeto.appmanager").getPath()));
	}

	@Test
	public void infoShowsNameAndMessageAndContactCarriesTheVersion() {
		HomeActivity home = start();
		MaterialDialog dialog = menu(home, R.id.menu_info);
		assertEquals(app.getString(R.string.app_name), dialog.getTitleView().getText().toString());
		View root = dialog.getCustomView();
		assertEquals(app.getString(R.string.info_message), ((TextView) root.findViewById(R.id.info_message)).getText().toString());

		root.findViewById(R.id.info_contact).performClick();
		Intent mail = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		// The mail carries the app's version in its text, and sending it closes the info dialog.
		assertEquals("Version 1.0", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void storeButtonStartsTheStoreOnlyWhereItResolves() {
		HomeActivity home = start();
		menu(home, R.id.menu_info).getCustomView().findViewById(R.id.info_play).performClick();
		// Without a handler for the market link, the store button starts nothing.
		assertNull(shadowOf(home).getNextStartedActivity());

		Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName()));
		resolve(store);
		menu(home, R.id.menu_info).getCustomView().findViewById(R.id.info_play).performClick();
		assertTrue(store.filterEquals(shadowOf(home).getNextStartedActivity()));
	}

	@Test
	public void adChoiceIsStoredAndReadOnTheNextStart() {
		HomeActivity home = start();
		assertEquals(View.VISIBLE, home.findViewById(R.id.content_ad_panel).getVisibility());
		View ad = menu(home, R.id.menu_info).getCustomView().findViewById(R.id.info_ad);
		assertEquals(View.VISIBLE, ad.getVisibility());
		ad.performClick();
		MaterialDialog choice = (MaterialDialog) ShadowDialog.getLatestDialog();
		ListView items = choice.getListView();
		// Calls the dialog's onItemClick directly to pick the first choice, the interstitial ad.
		choice.onItemClick(items, items.getAdapter().getView(0, null, items), 0, 0);
		assertEquals(app.getString(R.string.ad_selected_interstitial), ShadowToast.getTextOfLatestToast());

		// A second activity reads the stored choice and hides the ad panel from the start.
		assertEquals(View.GONE, start().findViewById(R.id.content_ad_panel).getVisibility());
	}

	@Test
	public void usageItemsStayOnlyWhereTheirScreenResolvesAndStartIt() {
		RoboMenu menu = new RoboMenu(app);
		start().onCreateOptionsMenu(menu);
		// With no screen resolving, both usage items are taken out of the menu.
		assertNull(menu.findItem(R.id.menu_netwark_usage));
		assertNull(menu.findItem(R.id.menu_battery_usage));

		Intent net = new Intent(Intent.ACTION_MAIN).setClassName("com.android.settings",
				"com.android.settings.Settings$DataUsageSummaryActivity");
		Intent battery = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
		resolve(net);
		resolve(battery);
		// A new activity and menu are built after the handlers are registered, so the items stay
		// in the menu and selecting them starts intents equal to the registered ones.
		HomeActivity home = start();
		menu = new RoboMenu(app);
		home.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.menu_netwark_usage));
		assertNotNull(menu.findItem(R.id.menu_battery_usage));
		home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_netwark_usage));
		assertTrue(net.filterEquals(shadowOf(home).getNextStartedActivity()));
		home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_battery_usage));
		assertTrue(battery.filterEquals(shadowOf(home).getNextStartedActivity()));
	}
}

/*
 * Checks the launcher screen, which lists categories, using AppFlow's helpers; AppFlow starts the
 * listings replacement before each test with its clock at noon today. Each launch goes through
 * AppStart.launch, which idles the main looper until the list's adapter is set or the screen is
 * finishing, so assertions see the fetched data or the failure. The settings test hands the
 * settings screen's result back with returnTo, and compares adapters by identity to tell whether a
 * refetch replaced the list.
 */
package uk.co.ralrotix.android.whatson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The categories screen, the launcher. */
public class CategoriesTest extends AppFlow {

	@Test
	public void startShowsTheDefaultRegionsCategories() throws Exception {
		RecordItActivity categories = launch();

		assertEquals("Whats On - Select Category...", categories.getTitle().toString());
		// rows flattens each row's view into its visible text through AppStart.textOf.
		assertEquals(List.of("Entertainment", "Movies", "Sport", "News", "Kids"), rows(categories));
		// Local View is numbered 117 in the default region (4101_1) alone.
		assertEquals("Local View", ((WhatsOn) categories.getApplication()).getChannelNameFromNumber("117"));
	}

	@Test
	public void upgradePopupOpensOnTheFirstStartOnly() throws Exception {
		RecordItActivity first = launch();
		// assertUpgradePopup also taps YES and checks the store intent, so the popup must be
		// showing as soon as launch returns.
		assertUpgradePopup(first);

		// Clearing recorded dialogs lets the null check below show that the second launch opened
		// none; otherwise the first popup would still be the latest. Stored app state lasts for
		// the whole test, so this launch is not a first start.
		ShadowAlertDialog.reset();
		launch();
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void failedFetchToastsAndCloses() throws Exception {
		String message = "An error has occurred.\nPlease check network connection.";
		// Nothing now listens on INIT_URL's port, so the fetch fails; launch still returns because
		// it also waits for isFinishing.
		stopServer();
		RecordItActivity noServer = launch();
		assertTrue(noServer.isFinishing());
		assertEquals(message, ShadowToast.getTextOfLatestToast());

		// An unknown region gets an error status from the server, three times.
		startServer();
		// Cleared so the toast checked below comes from the refused launch, not the one before it.
		ShadowToast.reset();
		// commit writes the value before returning, so the next launch reads the unknown region.
		PreferenceManager.getDefaultSharedPreferences(noServer).edit().putString("region", "9999_1").commit();
		RecordItActivity refused = launch();
		assertTrue(refused.isFinishing());
		assertEquals(message, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuOpensHelpAboutAndUpgrade() throws Exception {
		RecordItActivity categories = launch();

		assertHelpAboutAndUpgrade(categories, R.layout.helptextcategories);
		// Search is an upgrade-only item, so it opens the same popup.
		pick(categories, "Search(Upgrade)");
		assertUpgradePopup(categories);
	}

	@SuppressWarnings("deprecation")
	@Test
	public void settingsChangeTheRegionAndRefetchOnlyWhenChanged() throws Exception {
		RecordItActivity categories = launch();
		// Kept to tell by identity whether a refetch set a new adapter.
		ListAdapter before = categories.getListAdapter();

		// Unchanged: "Settings saved", and the same list without a fetch.
		pick(categories, "Settings");
		ShowSettings settings = open(categories);
		// Nothing was changed, so the toast still appears but no fetch runs and the adapter stays
		// the same object.
		returnTo(categories, settings);
		assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
		assertSame(before, categories.getListAdapter());

		pick(categories, "Settings");
		settings = open(categories);
		ListPreference region = (ListPreference) settings.findPreference("region");
		assertTrue(region.isEnabled());
		assertEquals("London", region.getSummary());
		// What the region list does when the user picks Scotland.
		assertTrue(region.getOnPreferenceChangeListener().onPreferenceChange(region, "4102_1"));
		region.setValue("4102_1");
		assertEquals("Scotland", region.getSummary());
		settings.finish();

		returnTo(categories, settings);
		assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
		// Idles the main looper until an adapter is set, so the refetch's posted result is in
		// place before the identity check.
		AppStart.await(() -> categories.getListAdapter() != null);
		assertNotSame(before, categories.getListAdapter());
		// Northlight Two is numbered 141 in Scotland (4102_1) alone.
		assertEquals("Northlight Two", ((WhatsOn) categories.getApplication()).getChannelNameFromNumber("141"));
		// A changed region that fetches successfully keeps the launcher open, unlike the failed
		// fetches above.
		assertFalse(categories.isFinishing());
	}
}

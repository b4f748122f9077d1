/*
 * Checks the channels screen that opens when the first category is tapped, using AppFlow to launch
 * and follow the intent started for a result. Rows are read as joined text, and logos as the
 * drawable resource each ImageView was created from. The tests also cover typed filtering, the
 * long-press menu, and how the screen handles result codes sent up from the screens below it.
 */
package uk.co.ralrotix.android.whatson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The channels screen. */
public class ChannelsTest extends AppFlow {

	@Test
	public void categoryShowsItsChannelsWithNumbersAndLogos() throws Exception {
		ShowChannelList channels = openEntertainment();

		assertEquals("Whats On - Entertainment", channels.getTitle().toString());
		assertEquals(List.of("101 | Northlight", "102 | Northlight Two", "103 | Riverside TV", "117 | Local View"),
				rows(channels));
		assertEquals(R.drawable.ch1001, logoOf(channels, 0));
		// Local View's id is one that LogoManager doesn't know.
		assertEquals(R.drawable.empty, logoOf(channels, 3));
	}

	/**
	 * Builds a fresh view for the row and reads which drawable resource Robolectric recorded for
	 * its logo, so resource ids are compared rather than images.
	 */
	int logoOf(ShowChannelList channels, int row) {
		View view = channels.getListAdapter().getView(row, null, channels.getListView());
		return shadowOf(((ImageView) view.findViewById(R.id.channelLogo)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void typingFiltersByAnyPartOfTheTitle() throws Exception {
		ShowChannelList channels = openEntertainment();

		// Matching ignores case and can start mid-word, so NORTH finds both Northlight rows and
		// side finds Riverside TV.
		channels.getListView().setFilterText("NORTH");
		assertEquals(List.of("101 | Northlight", "102 | Northlight Two"), rows(channels));
		channels.getListView().setFilterText("side");
		assertEquals(List.of("103 | Riverside TV"), rows(channels));
		// A filter that matches nothing leaves the adapter and the list view empty, with no
		// placeholder row.
		channels.getListView().setFilterText("nothing like it");
		assertEquals(List.of(), rows(channels));
		assertEquals(0, channels.getListView().getCount());
	}

	@Test
	public void longPressAndMenuOfferUpgradeHelpAndAbout() throws Exception {
		ShowChannelList channels = openEntertainment();

		// The context menu is shown as a dialog, so after idling the looper it is read as the
		// latest AlertDialog.
		channels.openContextMenu(channels.getListView());
		idle();
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Favourites", menu.getTitle().toString());
		assertEquals("Upgrade to add favourites", menu.getAdapter().getItem(0).toString());
		// Its single tested item opens the upgrade popup.
		menu.clickOnItem(0);
		idle();
		assertUpgradePopup(channels);
		assertHelpAboutAndUpgrade(channels, R.layout.helptextchannels);
	}

	/** Results 1 and 2 pass up through this screen in DescriptionTest's finish buttons. */
	@Test
	public void errorResultsToast() throws Exception {
		ShowChannelList channels = openEntertainment();

		// Codes 30 and 31 each toast their own message, and the screen stays open after both.
		channels.onActivityResult(10, 30, null);
		assertEquals("The listings could not be fetched.", ShadowToast.getTextOfLatestToast());
		channels.onActivityResult(10, 31, null);
		assertEquals("An error has occurred.", ShadowToast.getTextOfLatestToast());
		assertFalse(channels.isFinishing());
	}
}

/*
 * Checks the programme description screen, reached by tapping the first category, then its first
 * channel, then a programme row. openProgramme builds that chain through AppFlow, which keeps the
 * categories, channels and programmes screens in fields. Each closing test hands a screen's result
 * to its parent with returnTo, working up the chain, to see how far each finish button's closing
 * spreads.
 */
package uk.co.ralrotix.android.whatson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.ralrotix.android.whatson.ProgrammesTest.dayLabel;

import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;

/** The description screen. */
public class DescriptionTest extends AppFlow {

	/** Opens the given row of Northlight's programmes today (from noon: 0 is Midday News, 3 a film). */
	ShowProgrammeDesc openProgramme(int row) throws Exception {
		// openNorthlight launches again, so each call builds a new chain of screens and overwrites
		// AppFlow's fields.
		tap(openNorthlight(), row);
		return open(programmes);
	}

	@Test
	public void filmShowsItsDetailsAndSearchLink() throws Exception {
		ShowProgrammeDesc film = openProgramme(3);

		assertEquals("Whats On - Northlight", text(film, R.id.titleText));
		assertEquals(R.drawable.ch1001, shadowOf(((ImageView) film.findViewById(R.id.titleLogo)).getDrawable()).getCreatedFromResId());
		assertEquals("Northlight", text(film, R.id.channelName));
		assertEquals("The Long Harbour", text(film, R.id.progName));
		// dayLabel(0) formats today with EEE d MMM in the default locale, so the expected text
		// follows the date of the run.
		assertEquals(dayLabel(0) + " 9:05pm", text(film, R.id.progTime));
		assertEquals("A fishing town keeps a secret.", text(film, R.id.progDesc));
		assertEquals("Sound: Dolby Digital", text(film, R.id.progSound));
		assertEquals("Parental Rating: 15", text(film, R.id.progPRating));
		// Only a film gets this link; the news case below shows empty text and no click listener.
		assertEquals("Tap for\nIMDB Link", text(film, R.id.progIMDBLink));

		film.findViewById(R.id.progIMDBLink).performClick();
		Intent browser = shadowOf(film).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The search query is the title with its spaces turned into plus signs.
		assertEquals("http://www.google.co.uk/search?hl=en&q=site:+imdb.com+The+Long+Harbour", browser.getDataString());
	}

	@Test
	public void otherGenresShowNoLink() throws Exception {
		ShowProgrammeDesc news = openProgramme(0);

		assertEquals("Midday News", text(news, R.id.progName));
		assertEquals("", text(news, R.id.progIMDBLink));
		assertFalse(news.findViewById(R.id.progIMDBLink).hasOnClickListeners());
	}

	@Test
	public void recordAndMenuOfferUpgradeHelpAndAbout() throws Exception {
		ShowProgrammeDesc desc = openProgramme(0);

		// Record is an upgrade-only action, so it opens the upgrade popup.
		desc.findViewById(R.id.buttonRecord).performClick();
		assertUpgradePopup(desc);
		pick(desc, "Cal Reminder(Upgrade)");
		assertUpgradePopup(desc);
		assertHelpAboutAndUpgrade(desc, R.layout.helptextprogdesc);
	}

	@Test
	public void finishButtonsCloseAllOrGoBackToMainOrList() throws Exception {
		ShowProgrammeDesc desc = openProgramme(0);
		// Finish All sends its result up through each screen, so after the three returnTo calls
		// every screen, the launcher included, is finishing, and channels returns result 1.
		desc.findViewById(R.id.buttonFinishAll).performClick();
		assertTrue(desc.isFinishing());
		// Results are handed child to parent in this order, because a parent closes only after it
		// receives its child's result.
		returnTo(programmes, desc);
		returnTo(channels, programmes);
		returnTo(categories, channels);
		assertTrue(programmes.isFinishing() && channels.isFinishing() && categories.isFinishing());
		assertEquals(1, shadowOf(channels).getResultCode());

		// The screens above are finishing but still held; openProgramme builds a new chain and
		// replaces the fields.
		desc = openProgramme(0);
		// Finish To Main passes result 2 up, closing programmes and channels but leaving the
		// launcher open.
		desc.findViewById(R.id.buttonFinishToMain).performClick();
		returnTo(programmes, desc);
		returnTo(channels, programmes);
		returnTo(categories, channels);
		assertTrue(programmes.isFinishing() && channels.isFinishing());
		assertEquals(2, shadowOf(channels).getResultCode());
		assertFalse(categories.isFinishing());

		desc = openProgramme(0);
		// Finish To List closes only the description, so the programmes screen stays open.
		desc.findViewById(R.id.buttonFinishToList).performClick();
		assertTrue(desc.isFinishing());
		returnTo(programmes, desc);
		assertFalse(programmes.isFinishing());
	}
}

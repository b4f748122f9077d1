/*
 * Calls WhatsOn, LogoManager and DateManager directly rather than through their screens, apart
 * from opening Northlight so that WhatsOn holds fetched data. Until a listing has been read,
 * WhatsOn's lists hold a single placeholder row and its lookups return empty strings. Other tests
 * check logo lookups across ids 0 to 9999, and DateManager's labels and keys in the default locale
 * and in one where a weekday name is shorter than three characters.
 */
package uk.co.ralrotix.android.whatson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.res.Resources;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** WhatsOn's, LogoManager's and DateManager's public calls. */
public class PublicCallsTest extends AppFlow {

	@Test
	public void whatsOnListsHoldAPlaceholderUntilDataComes() throws Exception {
		WhatsOn app = (WhatsOn) RuntimeEnvironment.getApplication();
		// Each list holds one map, keyed by name for categories and programmes and by title for
		// channels.
		assertEquals(List.of(Map.of("name", "No data received")), app.getCategoryArrayList());
		assertEquals(List.of(Map.of("title", "No data received")), app.getChannelArrayList());
		assertEquals(List.of(Map.of("name", "No data received")), app.getProgrammeArrayList());
		assertEquals("", app.getChannelNameFromId("1251"));
		assertEquals("", app.getChannelNameFromNumber("103"));
		assertEquals("", app.getChannelIdFromNumber("103"));

		// The programmes screen has read the listing once; a second read keeps the raw start.
		openNorthlight();
		// startMillisec stays all digits after a second read.
		assertTrue(app.getProgrammeArrayList().get(0).get("startMillisec").matches("[0-9]+"));
		assertEquals("Riverside TV", app.getChannelNameFromId("1251"));
		assertEquals("Film Vault", app.getChannelNameFromNumber("301"));
		assertEquals("1402", app.getChannelIdFromNumber("401"));
		// After data has loaded, unknown ids and numbers still give empty strings.
		assertEquals("", app.getChannelNameFromId("9999"));
		assertEquals("", app.getChannelNameFromNumber("999"));
		assertEquals("", app.getChannelIdFromNumber("999"));
	}

	@Test
	public void displayErrorShowsAnErrorDialog() throws Exception {
		RecordItActivity screen = launch();
		// displayError returns the dialog it shows, so the test reads it directly.
		AlertDialog dialog = ((WhatsOn) screen.getApplication()).displayError(screen, "Something broke");

		assertTrue(dialog.isShowing());
		assertEquals("Error", shadowOf(dialog).getTitle().toString());
		assertEquals("Something broke", shadowOf(dialog).getMessage().toString());
		assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void logoLookupsAgreeForEveryChannelId() {
		LogoManager logos = new LogoManager();
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		int known = 0;
		// For every id from 0 to 9999, getLogoResId must equal the drawable id found by the name
		// getLogoFilename gives; the id string is the failure message.
		for (int id = 0; id < 10000; id++) {
			String channelId = String.valueOf(id);
			String name = logos.getLogoFilename(channelId);
			assertEquals(channelId, resources.getIdentifier(name, "drawable", "uk.co.ralrotix.android.whatson"),
					logos.getLogoResId(channelId));
			// Ids without a logo of their own get the name empty.
			known += name.equals("empty") ? 0 : 1;
		}
		assertEquals(403, known);
		// A filename need not match its id.
		assertEquals("ch1627", logos.getLogoFilename("1629"));
		assertEquals(R.drawable.empty, logos.getLogoResId(null));
		// The lookup uses the exact string, so a leading zero gives no logo.
		assertEquals("empty", logos.getLogoFilename("01001"));
	}

	@Test
	public void dateListLabelsAndKeysTodayAndTheSixDaysAfter() {
		String[][] dates = new DateManager().getDateList();
		for (int i = 0; i < 7; i++) {
			LocalDate day = LocalDate.now().plusDays(i);
			assertEquals(day.format(DateTimeFormatter.ofPattern("EEE d MMM")), dates[0][i]);
			// Each key is the day in BASIC_ISO_DATE form followed by 0000.
			assertEquals(day.format(DateTimeFormatter.BASIC_ISO_DATE) + "0000", dates[1][i]);
		}

		// Amharic's Monday, one of the seven days, has a name two characters long.
		Locale before = Locale.getDefault();
		// The default locale is restored in finally so later tests keep it.
		Locale.setDefault(new Locale("am"));
		try {
			dates = new DateManager().getDateList();
		} finally {
			Locale.setDefault(before);
		}
		for (int i = 0; i < 7; i++) {
			LocalDate day = LocalDate.now().plusDays(i);
			String weekday = day.getDayOfWeek().getDisplayName(TextStyle.FULL, new Locale("am"));
			// The label should start with up to three characters of the weekday name, then a
			// space, the day of the month and another space; Math.min handles the two-character
			// name.
			assertTrue(dates[0][i].startsWith(weekday.substring(0, Math.min(3, weekday.length())) + " " + day.getDayOfMonth() + " "));
		}
	}
}

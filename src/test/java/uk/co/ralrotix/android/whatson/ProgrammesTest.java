/*
 * Checks the programmes screen for Northlight, opened through AppFlow while the listings
 * replacement's clock is fixed at noon today, so which programmes have finished doesn't depend on
 * when the test runs. A day button selects one of seven days from today and fetches its listing;
 * assertDaySelected checks the shown day label against the buttons' enabled states. The quick-tap
 * test puts a forwarding HTTP server on the screen's listing port to force two overlapping fetches
 * to answer out of order. The rotation test recreates each screen with the server stopped, to show
 * that lists are carried over and not fetched again.
 */
package uk.co.ralrotix.android.whatson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import listings.ListingsServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The programmes screen. */
public class ProgrammesTest extends AppFlow {

	/**
	 * Indexed by days after today: 0 is today and 6 is the last day the screen offers.
	 */
	static final int[] DAY_BUTTONS = {R.id.buttonDay0, R.id.buttonDay1, R.id.buttonDay2, R.id.buttonDay3,
			R.id.buttonDay4, R.id.buttonDay5, R.id.buttonDay6};

	/**
	 * Uses the same EEE d MMM pattern that DateManager's labels are checked against in
	 * PublicCallsTest, so the expected label follows the date of the run.
	 */
	static String dayLabel(int day) {
		return LocalDate.now().plusDays(day).format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.getDefault()));
	}

	/**
	 * Exactly one button, the selected day's, is disabled, and the day's label is shown in the
	 * channelName view.
	 */
	void assertDaySelected(ShowProgrammeList programmes, int day) {
		assertEquals(dayLabel(day), text(programmes, R.id.channelName));
		for (int i = 0; i < 7; i++) {
			assertEquals(i != day, programmes.findViewById(DAY_BUTTONS[i]).isEnabled());
		}
	}

	@Test
	public void todaysProgrammesWithoutFinishedOnes() throws Exception {
		ShowProgrammeList programmes = openNorthlight();

		assertEquals("Whats On - Northlight", text(programmes, R.id.titleText));
		assertEquals(R.drawable.ch1001, shadowOf(((ImageView) programmes.findViewById(R.id.titleLogo)).getDrawable()).getCreatedFromResId());
		for (int i = 0; i < 7; i++) {
			LocalDate day = LocalDate.now().plusDays(i);
			// Each button shows the first two letters of the short weekday name, a line break, and
			// the day of the month.
			String label = day.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.getDefault()).substring(0, 2) + "\n" + day.getDayOfMonth();
			assertEquals(label, ((Button) programmes.findViewById(DAY_BUTTONS[i])).getText().toString());
		}
		assertDaySelected(programmes, 0);
		// By the server's clock it is noon: the 6:00 and 9:00 programmes have finished.
		assertEquals(List.of("12:00pm | Midday News | The latest headlines.",
				"1:00pm | Garden Hour | Winter planting and pruning.",
				"6:30pm | Quiz Night | Four teams, one trophy.",
				"9:05pm | The Long Harbour | A fishing town keeps a secret.",
				"11:30pm | Late News | Headlines and the weather."), rows(programmes));
	}

	@Test
	public void dayButtonShowsThatDay() throws Exception {
		ShowProgrammeList programmes = openNorthlight();

		programmes.findViewById(R.id.buttonDay2).performClick();
		// Idles the looper until an adapter is set; day 2 is not cut at noon, so its first row is
		// the 6:00am programme.
		AppStart.await(() -> programmes.getListAdapter() != null);
		assertDaySelected(programmes, 2);
		assertEquals("6:00am | Breakfast Live | News, weather and guests to start the day.", rows(programmes).get(0));
		assertEquals(7, rows(programmes).size());
	}

	@Test
	public void quickDayTapsShowTheLastDayTapped() throws Exception {
		ShowProgrammeList programmes = openNorthlight();
		// In front of the replacement, a server that answers day 1 only after day 2, or after a second.
		int port = URI.create(programmes.getString(R.string.LISTING_URL)).getPort();
		stopServer();
		server = new ListingsServer(port + 1, Clock.systemDefaultZone());
		// Day 1's request is recognised because its form body contains time= followed by that date
		// in BASIC_ISO_DATE form.
		String heldDay = "time=" + LocalDate.now().plusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);
		CountDownLatch heldAsked = new CountDownLatch(1);
		CountDownLatch otherAnswered = new CountDownLatch(1);
		AtomicInteger answered = new AtomicInteger();
		// The cached thread pool runs each request on its own thread, so the held day 1 request
		// doesn't block day 2's.
		HttpServer front = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		front.setExecutor(Executors.newCachedThreadPool());
		front.createContext("/listing", exchange -> {
			byte[] form = exchange.getRequestBody().readAllBytes();
			boolean held = new String(form, StandardCharsets.UTF_8).contains(heldDay);
			try {
				if (held) {
					heldAsked.countDown();
					// Time for the other day's list to be shown first
					if (otherAnswered.await(1, TimeUnit.SECONDS)) {
						Thread.sleep(300);
					}
				}
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			// Forwards the same form bytes to the replacement and copies its body back with status
			// 200.
			HttpURLConnection back = (HttpURLConnection) new URL("http", InetAddress.getLoopbackAddress().getHostAddress(),
					port + 1, "/listing").openConnection();
			back.setDoOutput(true);
			back.getOutputStream().write(form);
			byte[] body = back.getInputStream().readAllBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
			otherAnswered.countDown();
			answered.incrementAndGet();
		});
		front.start();
		try {
			programmes.findViewById(R.id.buttonDay1).performClick();
			// Tapping day 2 only once day 1's request has arrived makes the two fetches overlap,
			// with day 1 answered last.
			assertTrue(heldAsked.await(10, TimeUnit.SECONDS));
			programmes.findViewById(R.id.buttonDay2).performClick();
			// await idles the main looper while it waits, so day 2's list is shown before day 1's
			// late answer arrives.
			AppStart.await(() -> answered.get() == 2);
			// Time for the last answer to be read and posted to the screen
			Thread.sleep(300);
			idle();
		} finally {
			front.stop(0);
		}
		assertDaySelected(programmes, 2);
		String day2 = LocalDate.now().plusDays(2).format(DateTimeFormatter.BASIC_ISO_DATE);
		// The eventid is the channel id, the day in BASIC_ISO_DATE form and the start time, so it
		// shows the adapter still holds day 2's data even though day 1 was answered last.
		assertEquals("1001" + day2 + "0600", ((Map<?, ?>) programmes.getListAdapter().getItem(0)).get("eventid"));
	}

	@Test
	public void rotationKeepsEachListWithoutFetching() throws Exception {
		ShowProgrammeList programmes = openNorthlight();
		programmes.findViewById(R.id.buttonDay3).performClick();
		AppStart.await(() -> programmes.getListAdapter() != null);
		// With the server stopped, a refetch during recreation would fail and close the screen, so
		// a screen that is not finishing shows that no fetch ran.
		stopServer();

		for (ListActivity screen : List.of(categories, channels, programmes)) {
			ListAdapter rows = screen.getListAdapter();
			ListActivity rotated = recreate(screen);
			// recreate returns the new activity; getting the same adapter object back shows the
			// list was carried over and not rebuilt.
			assertSame(rows, rotated.getListAdapter());
			assertFalse(rotated.isFinishing());
			if (rotated instanceof ShowProgrammeList) {
				assertDaySelected((ShowProgrammeList) rotated, 3);
			}
		}
	}

	@Test
	public void failedListingClosesWithResult30() throws Exception {
		openEntertainment();
		// Stopped after the channels list loads and before the tap, so only the programmes
		// screen's own fetch fails.
		stopServer();
		tap(channels, 0);
		ShowProgrammeList programmes = open(channels);

		assertTrue(programmes.isFinishing());
		// 30 is the code that ChannelsTest shows toasting the could-not-be-fetched message.
		assertEquals(30, shadowOf(programmes).getResultCode());
		returnTo(channels, programmes);
		assertEquals("The listings could not be fetched.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuAndErrorResults() throws Exception {
		ShowProgrammeList programmes = openNorthlight();

		assertHelpAboutAndUpgrade(programmes, R.layout.helptextproglist);

		// The programmes screen handles codes 30 and 31 the same way the channels screen does.
		programmes.onActivityResult(10, 30, null);
		assertEquals("The listings could not be fetched.", ShadowToast.getTextOfLatestToast());
		programmes.onActivityResult(10, 31, null);
		assertEquals("An error has occurred.", ShadowToast.getTextOfLatestToast());
		assertFalse(programmes.isFinishing());
	}
}

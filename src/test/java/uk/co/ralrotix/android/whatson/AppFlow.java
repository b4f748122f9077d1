package uk.co.ralrotix.android.whatson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import listings.ListingsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the app as a user does: the listings replacement up (its clock at noon today), the
 * launcher started, and each screen opened from the intent that the one before it started.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppFlow {

	ListingsServer server;
	RecordItActivity categories;
	ShowChannelList channels;
	ShowProgrammeList programmes;
	final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

	@Before
	public void startServer() throws Exception {
		ZoneId zone = ZoneId.systemDefault();
		server = AppStart.startServer(Clock.fixed(LocalDate.now().atTime(12, 0).atZone(zone).toInstant(), zone));
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	RecordItActivity launch() throws Exception {
		ActivityController<? extends Activity> controller = AppStart.launch();
		controllers.put(controller.get(), controller);
		return (RecordItActivity) controller.get();
	}

	/** Taps the first category, Entertainment. */
	ShowChannelList openEntertainment() throws Exception {
		categories = launch();
		tap(categories, 0);
		return channels = open(categories);
	}

	/** Taps Entertainment's first channel, Northlight (1001). */
	ShowProgrammeList openNorthlight() throws Exception {
		tap(openEntertainment(), 0);
		return programmes = open(channels);
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Starts the screen that the given one started for a result, and waits for its list if any. */
	@SuppressWarnings("unchecked")
	<T extends Activity> T open(Activity from) throws Exception {
		IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertNotNull("no screen was started", started);
		Class<T> screen = (Class<T>) Class.forName(started.intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(screen, started.intent).setup();
		T activity = controller.get();
		controllers.put(activity, controller);
		if (activity instanceof ListActivity) {
			AppStart.awaitList(activity);
		}
		return activity;
	}

	/** Recreates the screen as a configuration change such as a rotation does. */
	@SuppressWarnings("unchecked")
	<T extends Activity> T recreate(T screen) {
		return (T) controllers.get(screen).recreate().get();
	}

	/** Hands a closed screen's result back to the screen that started it. */
	void returnTo(Activity parent, Activity child) {
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void tap(ListActivity screen, int position) {
		ListAdapter rows = screen.getListAdapter();
		screen.getListView().performItemClick(null, position, rows.getItemId(position));
	}

	/** The text of each row as shown. */
	List<String> rows(ListActivity screen) {
		List<String> rows = new ArrayList<>();
		ListAdapter adapter = screen.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add(AppStart.textOf(adapter.getView(i, null, screen.getListView())));
		}
		return rows;
	}

	/** Picks the options-menu item with the given title. */
	void pick(Activity screen, String title) {
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(title)) {
				screen.onOptionsItemSelected(item);
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** Asserts that the latest popup is open with this title and the given layout's text. */
	AlertDialog assertPopup(Activity screen, String title, int layout) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no popup", dialog);
		assertEquals(true, dialog.isShowing());
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		assertEquals(AppStart.textOf(LayoutInflater.from(screen).inflate(layout, null)),
				AppStart.textOf(shadowOf(dialog).getView()));
		return dialog;
	}

	/** Picks Help, About and Upgrade! from the options menu, each opening its popup. */
	void assertHelpAboutAndUpgrade(Activity screen, int helpLayout) {
		pick(screen, "Help");
		assertPopup(screen, "Help", helpLayout);
		pick(screen, "About");
		assertPopup(screen, "About Whats On", R.layout.abouttext);
		pick(screen, "Upgrade!");
		assertUpgradePopup(screen);
	}

	/** Asserts the upgrade popup is open, and that its YES starts the store's search for the upgrade. */
	void assertUpgradePopup(Activity screen) {
		AlertDialog dialog = assertPopup(screen, "Upgrade to Record It", R.layout.upgradetext);
		assertEquals(R.drawable.recordit, shadowOf(dialog).getIconId());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent store = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://search?q=pname:" + screen.getString(R.string.packageString), store.getDataString());
	}
}

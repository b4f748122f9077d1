package uk.co.ralrotix.android.whatson;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URI;
import java.time.Clock;
import java.util.function.BooleanSupplier;

import listings.ListingsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start: runs the listings replacement (stubs/server) where INIT_URL points, then starts
 * the launcher's activity in the app's host, Robolectric, as the launcher does, and prints what
 * its first screen shows. Run it with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		ListingsServer server = startServer(Clock.systemDefaultZone());
		try {
			Activity launcher = launch().get();
			System.out.println("Screen: " + launcher.getTitle());
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("Dialog: " + shadowOf(dialog).getTitle());
			}
			ListView list = launcher.findViewById(android.R.id.list);
			ListAdapter rows = list.getAdapter();
			for (int i = 0; rows != null && i < rows.getCount(); i++) {
				System.out.println("  " + textOf(rows.getView(i, null, list)));
			}
			if (launcher.isFinishing()) {
				System.out.println("The screen closed: " + ShadowToast.getTextOfLatestToast());
			}
		} finally {
			server.stop();
		}
	}

	/** The text that a view shows, with its children's joined by " | ". */
	static String textOf(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder text = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			String child = textOf(((ViewGroup) view).getChildAt(i));
			if (!child.isEmpty()) {
				text.append(text.length() > 0 ? " | " : "").append(child);
			}
		}
		return text.toString();
	}

	/** Starts the listings replacement on the port of INIT_URL. */
	static ListingsServer startServer(Clock clock) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		return new ListingsServer(URI.create(context.getString(R.string.INIT_URL)).getPort(), clock);
	}

	/** Starts the launcher's activity and waits until its list is shown or it closes. */
	@SuppressWarnings("unchecked")
	static ActivityController<? extends Activity> launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, intent).setup();
		awaitList(controller.get());
		return controller;
	}

	/** Waits until the screen's list is shown or the screen closes. */
	static void awaitList(Activity screen) throws InterruptedException {
		ListView list = screen.findViewById(android.R.id.list);
		await(() -> list.getAdapter() != null || screen.isFinishing());
	}

	/** Runs the main looper until the condition holds, as background fetches post to it. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		shadowOf(Looper.getMainLooper()).idle();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for the screen");
			}
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}

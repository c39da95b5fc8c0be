/*
 * Base for the Robolectric tests. start builds and sets up MainActivity, and the helpers then step
 * the simulated main looper, find dialogs and fragments, read and tap list rows, and inspect the
 * files and databases the app writes. Background work only advances while idleUntil runs the
 * looper, so tests follow a fixed order: start, answer the dialog, then wait on a condition.
 * controller and main always hold the most recent start, so a second start replaces them.
 */
package com.velderex.TMZ_Den_Haag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the host does around the app in the tests: start MainActivity, let the main thread run
 * until the app settles, press dialog buttons and list rows, and read what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	/**
	 * Base address of the update server read by installContent and serverTimestamp. Tests that
	 * point the helper's _url elsewhere set it back to this value.
	 */
	static final String PACKAGE_URL = "https://updates.example/api/package";

	protected ActivityController<MainActivity> controller;
	protected MainActivity main;

	protected WerkafsprakenApplication app() {
		return (WerkafsprakenApplication) RuntimeEnvironment.getApplication();
	}

	protected MainActivity start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		idle();
		return main;
	}

	/** Runs the main thread's queue and clock, as the device's looper would, until the condition holds. */
	static void idleUntil(String what, BooleanSupplier condition) {
		// Gives up after twenty seconds of wall time. Each round advances the looper's clock by 20
		// ms and then sleeps 20 ms, so work on other threads has real time to post its results.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// The condition is checked only after an idle step, so even a condition that already
			// holds costs one 20 ms step.
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt becomes a test failure instead of being swallowed.
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** Lets background work that nothing waits for end: half a second of idling. */
	static void idle() {
		long end = System.currentTimeMillis() + 500;
		idleUntil("idle", () -> System.currentTimeMillis() > end);
	}

	static AlertDialog latestAlert() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only an AlertDialog that is still showing counts. A dismissed dialog, or a latest dialog
		// of another Dialog type, yields null, which tests use to assert that no question was
		// asked.
		return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	static String message(AlertDialog dialog) {
		// Reads the framework's message view, so it works only for dialogs built with a message.
		return String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
	}

	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The update question, which comes once the update server has answered. */
	static AlertDialog updateQuestion() {
		// A one-element array is used because the lambda can capture only effectively final
		// locals. Every shown dialog is scanned, not just the latest, because another dialog may
		// have opened after the question; the last match wins.
		AlertDialog[] question = new AlertDialog[1];
		idleUntil("the update question", () -> {
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (dialog.isShowing() && dialog instanceof AlertDialog && text(R.string.update_available).equals(message((AlertDialog) dialog))) {
					question[0] = (AlertDialog) dialog;
				}
			}
			return question[0] != null;
		});
		return question[0];
	}

	static void press(AlertDialog dialog, int which) {
		// Clicks through the button view so the dialog's own listener runs, then idles half a
		// second so the work that listener starts can settle.
		dialog.getButton(which).performClick();
		idle();
	}

	static void pressYes(AlertDialog dialog) {
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	/** Selects a tab and returns the activity running inside it. */
	protected Activity tab(int index) {
		main.getTabHost().setCurrentTab(index);
		idle();
		// The tabs host child activities through the LocalActivityManager, so its current activity
		// is the one the selected tab shows.
		return main.getLocalActivityManager().getCurrentActivity();
	}

	/** What the renderer does once a page has loaded: the WebViewClient hears onPageFinished. */
	static void finishLoading(WebView page) {
		// The shadow WebView never finishes a load by itself. This calls onPageFinished with the
		// last loaded URL, so anything the app gates on it, such as the Info page's reload button,
		// changes only after this call.
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		idle();
	}

	static Fragment fragment(Activity activity, String tag) {
		return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
	}

	static Fragment fragment(Activity activity, int containerId) {
		return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(containerId);
	}

	/** The titles of the rows a list shows. */
	static String rows(ListView list) {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Every row is inflated fresh, with no convertView. Ordinary rows carry R.id.title and
			// contact rows carry R.id.nameContact. The titles are joined with '|', so three
			// categories give "Administratie|Hygiëne|Spoed".
			View row = list.getAdapter().getView(i, null, list);
			TextView title = row.findViewById(R.id.title);
			if (title == null) {
				title = row.findViewById(R.id.nameContact);
			}
			rows.append(i == 0 ? "" : "|").append(title.getText());
		}
		return rows.toString();
	}

	static void tapRow(ListView list, int position) {
		list.getAdapter().getCount();
		View row = list.getAdapter().getView(position, null, list);
		// performItemClick fires the list's OnItemClickListener with the row, its position and its
		// id, as a touch would.
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		idle();
	}

	static int indexOfRow(ListView list, String title) {
		// Matches against the joined titles and returns the first equal one, so when titles are
		// duplicated the upper row is tapped. An absent title fails with the rows that were shown.
		String[] titles = rows(list).split("\\|");
		for (int i = 0; i < titles.length; i++) {
			if (titles[i].equals(title)) {
				return i;
			}
		}
		throw new AssertionError(title + " not in " + rows(list));
	}

	static void tapRow(ListView list, String title) {
		tapRow(list, indexOfRow(list, title));
	}

	/** The first start with Ja: the package comes from the stand-in and every list is loaded. */
	protected void startAndDownload() {
		start();
		// Assumes the first-start question is the latest dialog and presses its positive button.
		// The news list turning non-null marks the reload that follows the download.
		pressYes(latestAlert());
		idleUntil("the downloaded package", () -> app().getNewsItems() != null);
		idle();
	}

	/** The state an earlier run leaves behind: the package unpacked, its database copied, a timestamp saved. */
	protected void installContent(String savedTimestamp) throws Exception {
		WerkafsprakenApplication app = app();
		String filesDir = app.getFilesDir().getPath() + "/";
		// Fetches the package into the files directory as package.zip. The zip location is
		// relative to the unzip location, so Decompress finds it at the same spot. Passing the
		// server's timestamp makes the next start ask nothing; passing "older" makes it ask about
		// an update.
		try (InputStream in = new URL(PACKAGE_URL).openStream(); FileOutputStream out = new FileOutputStream(filesDir + "package.zip")) {
			in.transferTo(out);
		}
		new Decompress("package.zip", filesDir, app).unzipRemotePackage();
		app.getDatabaseHelper().copyDataBase(app);
		app.getDatabaseHelper().saveTimeStamp(savedTimestamp);
		// Confirms that the database file from the package is where the app looks for it on start.
		assertTrue(new Decompress("package.zip", filesDir, app).checkContentExists(app));
	}

	/** The views recorded in the statistics database, one "type id referrer_type referrer_id referrer_data" each. */
	protected String views() {
		StringBuilder views = new StringBuilder();
		// Rows are read in primary_key order, which is the order the app recorded the views, and
		// joined with '|'.
		Cursor c = app().getStatistics().getDatabase(app()).rawQuery("SELECT * FROM view ORDER BY primary_key", null);
		while (c.moveToNext()) {
			views.append(views.length() == 0 ? "" : "|").append(c.getString(c.getColumnIndex("resource_type"))).append(' ').append(c.getInt(c.getColumnIndex("resource_id")))
				.append(' ').append(c.getString(c.getColumnIndex("referrer_type"))).append(' ').append(c.getInt(c.getColumnIndex("referrer_id")))
				.append(' ').append(c.getString(c.getColumnIndex("referrer_data")));
		}
		c.close();
		return views.toString();
	}

	/** The PDF viewer intent that loadPDF starts, checked against the package file it copied. */
	protected void assertPdfViewerOpened(String packageFile) throws Exception {
		// getNextStartedActivity removes the intent from the queue, so each check consumes exactly
		// one launch.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/pdf", intent.getType());
		File copy = new File(intent.getData().getPath());
		assertEquals("temp.pdf", copy.getName());
		// The viewer gets a copy named temp.pdf, which must match the PDF under html/ in the
		// unpacked package byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(app().getFilesDir(), "html/" + packageFile).toPath()), Files.readAllBytes(copy.toPath()));
	}

	/** Runs the steps while the network fails: ApiClient's client finds nothing listening where it connects. */
	static void withServiceUnreachable(Runnable steps) {
		// Swaps ApiClient's static client through reflection for one whose HTTP port is 80 and
		// HTTPS port is 1, with retries set to zero so failures come at once.
		AsyncHttpClient client = ReflectionHelpers.getStaticField(ApiClient.class, "client");
		AsyncHttpClient unreachable = new AsyncHttpClient(false, 80, 1);
		unreachable.setMaxRetriesAndTimeout(0, 0);
		ReflectionHelpers.setStaticField(ApiClient.class, "client", unreachable);
		try {
			steps.run();
		} finally {
			// The field is static and would otherwise leak into later tests, so the original
			// client is restored even when the steps fail.
			ReflectionHelpers.setStaticField(ApiClient.class, "client", client);
		}
	}

	static String serverTimestamp() throws Exception {
		try (InputStream in = new URL(PACKAGE_URL + "/time").openStream()) {
			// The body is trimmed so that a trailing newline from the server does not break the
			// comparison with the saved timestamp.
			return new String(in.readAllBytes()).trim();
		}
	}
}

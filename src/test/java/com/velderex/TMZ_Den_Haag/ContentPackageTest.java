/*
 * Tests the update flow, from first start through later restarts. It covers whether the app asks,
 * what yes and no do, and how a failed download or a failed database copy leaves the saved
 * timestamp and the content. It also checks what the Info tab shows. Each test sets up its state
 * with start, startAndDownload or installContent, then answers dialogs and waits for app state
 * such as getNewsItems or getCategories to become non-null.
 */
package com.velderex.TMZ_Den_Haag;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The content package from the update server, and the Info page. */
public class ContentPackageTest extends AppTestCase {

	@Test
	public void firstDownloadUnpacksThePackageAndRefreshesTheTabs() throws Exception {
		start();
		// The views are fetched before the download, so the assertions below check that the reload
		// updates these same views. Selecting tabs 1 and 2 first is what creates their activities.
		EditText term = fragment(tab(1), "searchFragment").getView().findViewById(R.id.search_term);
		ListView news = fragment(tab(2), "newsItemFragment").getView().findViewById(android.R.id.list);
		ListView toc = fragment(tab(0), "tocFragment").getView().findViewById(android.R.id.list);
		assertEquals(0, toc.getAdapter().getCount());

		assertEquals(text(R.string.first_time_lauching_app), message(latestAlert()));
		pressYes(latestAlert());
		idleUntil("the downloaded package", () -> app().getNewsItems() != null);
		idle();

		assertTrue(new File(app().getFilesDir(), "html/info.html").exists());
		assertTrue(app().getDatabasePath(DatabaseHelper.DB_Name).exists());
		// The saved timestamp equals what the server reports, which is the state in which a later
		// start asks nothing.
		assertEquals(serverTimestamp(), app().getDatabaseHelper().getOldTimeStamp());
		assertEquals("Administratie|Hygiëne|Spoed", rows((ListView) fragment(main.getLocalActivityManager().getActivity("tab_workingArrangement"), "tocFragment").getView().findViewById(android.R.id.list)));
		assertEquals("Rooster kerstdagen|Griepprik voor medewerkers|Nieuwe autoclaaf in gebruik", rows(news));
		// A reload that added a second TextWatcher would run the search twice per keystroke, so
		// exactly one watcher is expected.
		assertEquals("one search per keystroke after the reload", 1, shadowOf(term).getWatchers().size());
	}

	@Test
	public void declineDisablesTheTabsUntilTheInfoPageReloadButtonDownloads() throws Exception {
		start();
		press(latestAlert(), DialogInterface.BUTTON_NEGATIVE);

		assertTrue(main.disabledTabs);
		// Declining switches to tab 4, the Info page. Only tabs 3 and 4 stay enabled, which is
		// what the expectation i > 2 in the loop encodes.
		assertEquals(4, main.getTabHost().getCurrentTab());
		for (int i = 0; i < 5; i++) {
			assertEquals("tab " + i, i > 2, main.getTabWidget().getChildTabViewAt(i).isEnabled());
		}
		View info = fragment(main.getLocalActivityManager().getCurrentActivity(), "infoFragment").getView();
		View reload = info.findViewById(R.id.reloadData);
		// The reload button stays hidden until the page reports a finished load, hence
		// finishLoading before the second check.
		assertEquals(View.GONE, reload.getVisibility());
		finishLoading(info.findViewById(R.id.detail_object_fragment));
		assertEquals(View.VISIBLE, reload.getVisibility());

		reload.performClick();
		idleUntil("the downloaded package", () -> app().getNewsItems() != null);
		assertFalse(main.disabledTabs);
		// A successful download from the Info page re-enables every tab and returns to tab 0.
		assertEquals(0, main.getTabHost().getCurrentTab());
		for (int i = 0; i < 5; i++) {
			assertTrue("tab " + i, main.getTabWidget().getChildTabViewAt(i).isEnabled());
		}
		assertEquals(View.GONE, reload.getVisibility());
		assertEquals(serverTimestamp(), app().getDatabaseHelper().getOldTimeStamp());
		assertEquals(3, app().getCategories().size());
	}

	@Test
	public void restartWithCurrentContentLoadsItWithoutAsking() throws Exception {
		installContent(serverTimestamp());
		start();
		// The saved and server timestamps match, so the content loads with no dialog.
		idleUntil("the loaded content", () -> app().getCategories() != null);
		assertNull(latestAlert());
		assertEquals(5, app().getProtocols().size());
		// The private _ConnectDatabase field is read to check that the connection used for loading
		// was closed afterwards.
		assertFalse("the loaded database is released", ((SQLiteDatabase) ReflectionHelpers.getField(app().getDatabaseHelper(), "_ConnectDatabase")).isOpen());
	}

	@Test
	public void restartWithOlderContentAsksAndYesDownloadsTheUpdate() throws Exception {
		installContent("older");
		File info = new File(app().getFilesDir(), "html/info.html");
		// Deleting the info page lets the test prove that yes unpacks the new package over the old
		// files.
		info.delete();
		start();
		pressYes(updateQuestion());
		idleUntil("the new timestamp", () -> !"older".equals(app().getDatabaseHelper().getOldTimeStamp()));
		assertEquals(serverTimestamp(), app().getDatabaseHelper().getOldTimeStamp());
		assertTrue(info.exists());
		assertEquals(3, app().getCategories().size());
	}

	@Test
	public void restartWithOlderContentAsksWithoutHoldingUpTheScreenAndKeepsItOnNo() throws Exception {
		installContent("older");
		CountDownLatch answer = new CountDownLatch(1);
		AtomicBoolean answered = new AtomicBoolean();
		// A one-connection server on loopback, on a free port, holds the request open until the
		// latch is released. This lets the test check that start returns while the request is
		// still pending. Its reply "newer" differs from "older", so the question follows.
		try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket request = slow.accept()) {
					answer.await(5, TimeUnit.SECONDS);
					answered.set(true);
					request.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\nnewer\n".getBytes());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}).start();
			ReflectionHelpers.setField(app().getDatabaseHelper(), "_url", "http://127.0.0.1:" + slow.getLocalPort() + "/api/package");
			start();
			// answered is still false only if start returned before the server replied.
			assertFalse("the start waited for the update server", answered.get());
			// Releases the server thread; its reply then leads to the update question.
			answer.countDown();
			press(updateQuestion(), DialogInterface.BUTTON_NEGATIVE);
		}
		assertEquals("older", app().getDatabaseHelper().getOldTimeStamp());
		assertEquals(3, app().getCategories().size());
	}

	@Test
	public void aFailedDownloadOrCopyKeepsTheSavedTimestampAndTheContent() throws Exception {
		installContent("older");
		start();
		AlertDialog question = updateQuestion();
		// The question was already asked using the working address. The download is now aimed at a
		// port where nothing answers, so only the download step fails.
		ReflectionHelpers.setField(app().getDatabaseHelper(), "_url", "https://updates.example:1/api/package");
		pressYes(question);
		// The progress dialog disappearing marks the end of the failed attempt.
		idleUntil("the failed download", () -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		assertEquals("older", app().getDatabaseHelper().getOldTimeStamp());
		assertEquals(3, app().getCategories().size());

		ReflectionHelpers.setField(app().getDatabaseHelper(), "_url", PACKAGE_URL);
		// The second start uses the restored address, so the download succeeds and only the copy
		// onto the database path fails.
		start();
		question = updateQuestion();
		File database = app().getDatabasePath(DatabaseHelper.DB_Name);
		assertTrue(database.delete() && database.mkdir()); // the copy cannot be written
		pressYes(question);
		idleUntil("the failed copy", () -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		assertEquals("older", app().getDatabaseHelper().getOldTimeStamp());
		assertEquals(3, app().getCategories().size());
	}

	@Test
	public void reopeningInTheSameProcessAsksAgainAndKeepsTheContentOnNo() throws Exception {
		startAndDownload();
		String news = rows((ListView) fragment(tab(2), "newsItemFragment").getView().findViewById(android.R.id.list));
		String saved = app().getDatabaseHelper().getOldTimeStamp();
		// Back at the root asks with close_text, and yes finishes the activity. The application
		// object stays alive, so the next start runs in the same process.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(text(R.string.close_text), message(latestAlert()));
		pressYes(latestAlert());
		assertTrue(main.isFinishing());

		Path sql = Path.of("stubs/server/content/content.sql");
		String content = Files.readString(sql);
		try {
			// Appending a news row gives the server newer content to offer. The finally block
			// restores the file so later tests see the original content.
			Files.writeString(sql, content + "INSERT INTO news_items VALUES (4, 'Nieuwe openingstijden');\n");
			start();
			press(updateQuestion(), DialogInterface.BUTTON_NEGATIVE);
			idleUntil("no download running", () -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
			// After no, the news list and the saved timestamp are exactly as before.
			assertEquals(news, rows((ListView) fragment(tab(2), "newsItemFragment").getView().findViewById(android.R.id.list)));
			assertEquals(saved, app().getDatabaseHelper().getOldTimeStamp());
		} finally {
			Files.writeString(sql, content);
		}
	}

	@Test
	public void unreachableUpdateServerAsksNothingAndKeepsTheContent() throws Exception {
		installContent("older");
		// Nothing answers at this port, so the timestamp check fails and the installed content
		// loads with no dialog.
		ReflectionHelpers.setField(app().getDatabaseHelper(), "_url", "https://updates.example:1/api/package");
		start();
		idleUntil("the loaded content", () -> app().getCategories() != null);
		assertNull(latestAlert());
		assertEquals("older", app().getDatabaseHelper().getOldTimeStamp());
	}

	@Test
	public void infoTabShowsTheInfoPageOfThePackage() throws Exception {
		installContent(serverTimestamp());
		start();
		View info = fragment(tab(4), "infoFragment").getView();
		WebView page = info.findViewById(R.id.detail_object_fragment);
		// The Info tab loads info.html from the unpacked html folder in the files directory, not
		// from the assets.
		assertEquals("file:///" + app().getFilesDir() + "/html/info.html", shadowOf(page).getLastLoadedUrl());
		finishLoading(page);
		assertEquals(View.VISIBLE, page.getVisibility());
		// With content present, the reload button stays hidden after the load, unlike in the
		// declined case.
		assertEquals(View.GONE, info.findViewById(R.id.reloadData).getVisibility());
	}
}

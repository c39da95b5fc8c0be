package com.velderex.TMZ_Den_Haag;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 2, 3, 4 and 12: the content package from the update server, and the Info page. */
public class ContentPackageTest extends AppTestCase {

	@Test
	public void firstDownloadUnpacksThePackageAndRefreshesTheTabs() throws Exception {
		start();
		ListView news = fragment(tab(2), "newsItemFragment").getView().findViewById(android.R.id.list);
		ListView toc = fragment(tab(0), "tocFragment").getView().findViewById(android.R.id.list);
		assertEquals(0, toc.getAdapter().getCount());

		assertEquals(text(R.string.first_time_lauching_app), message(latestAlert()));
		pressYes(latestAlert());
		idleUntil("the downloaded package", () -> app().getNewsItems() != null);
		idle();

		assertTrue(new File(app().getFilesDir(), "html/info.html").exists());
		assertTrue(app().getDatabasePath(DatabaseHelper.DB_Name).exists());
		assertEquals(serverTimestamp(), app().getDatabaseHelper().getTimeOldTimeStamp());
		assertEquals("Administratie|Hygiëne|Spoed", rows((ListView) fragment(main.getLocalActivityManager().getActivity("tab_workingArrangement"), "tocFragment").getView().findViewById(android.R.id.list)));
		assertEquals("Rooster kerstdagen|Griepprik voor medewerkers|Nieuwe autoclaaf in gebruik", rows(news));
	}

	@Test
	public void declineDisablesTheTabsUntilTheInfoPageReloadButtonDownloads() throws Exception {
		start();
		press(latestAlert(), DialogInterface.BUTTON_NEGATIVE);

		assertTrue(main.disabledTabs);
		assertEquals(4, main.getTabHost().getCurrentTab());
		for (int i = 0; i < 5; i++) {
			assertEquals("tab " + i, i > 2, main.getTabWidget().getChildTabViewAt(i).isEnabled());
		}
		View info = fragment(main.getLocalActivityManager().getCurrentActivity(), "infoFragment").getView();
		View reload = info.findViewById(R.id.reloadData);
		assertEquals(View.GONE, reload.getVisibility());
		finishLoading(info.findViewById(R.id.detail_object_fragment));
		assertEquals(View.VISIBLE, reload.getVisibility());

		reload.performClick();
		idleUntil("the downloaded package", () -> app().getNewsItems() != null);
		assertFalse(main.disabledTabs);
		assertEquals(0, main.getTabHost().getCurrentTab());
		for (int i = 0; i < 5; i++) {
			assertTrue("tab " + i, main.getTabWidget().getChildTabViewAt(i).isEnabled());
		}
		assertEquals(View.GONE, reload.getVisibility());
		assertEquals(serverTimestamp(), app().getDatabaseHelper().getTimeOldTimeStamp());
		assertEquals(3, app().getCategories().size());
	}

	@Test
	public void restartWithCurrentContentLoadsItWithoutAsking() throws Exception {
		installContent(serverTimestamp());
		start();
		idleUntil("the loaded content", () -> app().getCategories() != null);
		assertNull(latestAlert());
		assertEquals(5, app().getProtocols().size());
	}

	@Test
	public void restartWithOlderContentAsksAndYesDownloadsTheUpdate() throws Exception {
		installContent("older");
		File info = new File(app().getFilesDir(), "html/info.html");
		info.delete();
		start();
		assertEquals(text(R.string.update_available), message(latestAlert()));

		pressYes(latestAlert());
		idleUntil("the new timestamp", () -> !"older".equals(app().getDatabaseHelper().getTimeOldTimeStamp()));
		assertEquals(serverTimestamp(), app().getDatabaseHelper().getTimeOldTimeStamp());
		assertTrue(info.exists());
		assertEquals(3, app().getCategories().size());
	}

	@Test
	public void restartWithOlderContentKeepsItOnNo() throws Exception {
		installContent("older");
		start();
		press(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
		idle();
		assertEquals("older", app().getDatabaseHelper().getTimeOldTimeStamp());
		assertEquals(3, app().getCategories().size());
	}

	@Test
	public void reopeningInTheSameProcessAsksAgainAndKeepsTheContentOnNo() throws Exception {
		startAndDownload();
		String news = rows((ListView) fragment(tab(2), "newsItemFragment").getView().findViewById(android.R.id.list));
		String saved = app().getDatabaseHelper().getTimeOldTimeStamp();
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(text(R.string.close_text), message(latestAlert()));
		pressYes(latestAlert());
		assertTrue(main.isFinishing());

		Path sql = Path.of("stubs/server/content/content.sql");
		String content = Files.readString(sql);
		try {
			Files.writeString(sql, content + "INSERT INTO news_items VALUES (4, 'Nieuwe openingstijden');\n");
			start();
			AlertDialog update = null;
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (dialog.isShowing() && dialog instanceof AlertDialog && text(R.string.update_available).equals(message((AlertDialog) dialog))) {
					update = (AlertDialog) dialog;
				}
			}
			assertNotNull("the update question", update);
			press(update, DialogInterface.BUTTON_NEGATIVE);
			idleUntil("no download running", () -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
			assertEquals(news, rows((ListView) fragment(tab(2), "newsItemFragment").getView().findViewById(android.R.id.list)));
			assertEquals(saved, app().getDatabaseHelper().getTimeOldTimeStamp());
		} finally {
			Files.writeString(sql, content);
		}
	}

	@Test
	public void unreachableUpdateServerAsksNothingAndKeepsTheContent() throws Exception {
		installContent("older");
		org.robolectric.util.ReflectionHelpers.setField(app().getDatabaseHelper(), "_url", "https://updates.example:1/api/package");
		start();
		idleUntil("the loaded content", () -> app().getCategories() != null);
		assertNull(latestAlert());
		assertEquals("older", app().getDatabaseHelper().getTimeOldTimeStamp());
	}

	@Test
	public void infoTabShowsTheInfoPageOfThePackage() throws Exception {
		installContent(serverTimestamp());
		start();
		View info = fragment(tab(4), "infoFragment").getView();
		WebView page = info.findViewById(R.id.detail_object_fragment);
		assertEquals("file:///" + app().getFilesDir() + "/html/info.html", shadowOf(page).getLastLoadedUrl());
		finishLoading(page);
		assertEquals(View.VISIBLE, page.getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.reloadData).getVisibility());
	}
}

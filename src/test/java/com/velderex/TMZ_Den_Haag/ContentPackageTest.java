package com.velderex.TMZ_Den_Haag;

import static org.junit.Assert.*;

import android.widget.ListView;

import java.io.File;

import org.junit.Test;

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
}

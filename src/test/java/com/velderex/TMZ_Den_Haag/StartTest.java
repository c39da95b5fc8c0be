package com.velderex.TMZ_Den_Haag;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.TextView;

import org.junit.Test;

/** The tab host with its five tabs, and the question on a fresh install. */
public class StartTest extends AppTestCase {

	@Test
	public void showsFiveTabsAndAsksToDownloadOnAFreshInstall() {
		start();
		String[] names = {"Werkafspraken", "Zoeken", "Nieuwsberichten", "Smoelenboek", "Info"};
		assertEquals(names.length, main.getTabWidget().getTabCount());
		for (int i = 0; i < names.length; i++) {
			TextView title = main.getTabWidget().getChildTabViewAt(i).findViewById(android.R.id.title);
			assertEquals(names[i], title.getText().toString());
			int colour = title.getCurrentTextColor();
			assertTrue(names[i] + " reads dark on the tab bar", Color.red(colour) + Color.green(colour) + Color.blue(colour) >= 3 * 128);
		}
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof TOCActivity);
		assertSame(main, main.getLocalActivityManager().getCurrentActivity().getParent());

		AlertDialog question = latestAlert();
		assertEquals(text(R.string.first_time_lauching_app), message(question));
		assertEquals("Ja", question.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Nee", question.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
	}
}

/*
 * Tests what a user reaches from each tab once content is installed. That covers the table of
 * contents in its three modes, search, news, the assistant list and the remaining menu, as well as
 * the back key, the fragment stack, link handling, the tablet two-pane layout and
 * StringSimplifier. Most tests begin with startWithContent, tap rows by title, then read the top
 * DetailsFragment's loaded URL and title or the statistics views that were recorded.
 */
package com.velderex.TMZ_Den_Haag;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import utils.FragmentNavigationActivity;

/** The handbook's lists, pages, PDFs, links, back key and tablets. */
public class HandbookTest extends AppTestCase {

	void startWithContent() throws Exception {
		installContent(serverTimestamp());
		start();
		// Waiting for the categories before idling makes sure the lists are filled when a tab is
		// first selected.
		idleUntil("the loaded content", () -> app().getCategories() != null);
		idle();
	}

	static ListView list(Activity activity, String tag) {
		return fragment(activity, tag).getView().findViewById(android.R.id.list);
	}

	String page(String name) {
		return "file:///" + app().getFilesDir() + "/html/" + name + ".html";
	}

	/** Opens Hygiëne, then Handen wassen, in the Werkafspraken tab, whose activity it returns. */
	Activity openHandenWassen() throws Exception {
		startWithContent();
		Activity toc = tab(0);
		ListView list = list(toc, "tocFragment");
		// Tapping a category expands it in place, so the second tap finds the protocol in the same
		// list.
		tapRow(list, "Hygiëne");
		tapRow(list, "Handen wassen");
		return toc;
	}

	static DetailsFragment top(Activity activity) {
		// The top of the navigation activity's fragment stack; after a row tap on a phone this is
		// expected to be a DetailsFragment.
		return (DetailsFragment) ((FragmentNavigationActivity) activity).getTopFragment();
	}

	static String shown(DetailsFragment details) {
		return shadowOf(details._webView).getLastLoadedUrl();
	}

	@Test
	public void werkafsprakenOpensProtocolsAndGuidelinesFromTheirSegments() throws Exception {
		startWithContent();
		Activity toc = tab(0);
		ListView list = list(toc, "tocFragment");
		assertEquals("Administratie|Hygiëne|Spoed", rows(list));
		tapRow(list, "Spoed");
		// Spoed's protocols appear after the category rows, sorted by title, while the other
		// categories stay listed.
		assertEquals("Administratie|Hygiëne|Spoed|Allergische reactie|Handen wassen|Reanimatie", rows(list));
		tapRow(list, "Reanimatie");
		assertEquals(page("protocol_5"), shown(top(toc)));
		// The page title names where the page was opened from: the category here, "A-Z" in the
		// alphabetic list and "Richtlijnen" among the guidelines.
		assertEquals("Spoed", top(toc)._titleTextView.getText().toString());

		tapRow(list, "Administratie");
		tapRow(list, "Meldformulier incidenten");
		assertPdfViewerOpened("meldformulier.pdf");

		((RadioButton) fragment(toc, "tocFragment").getView().findViewById(R.id.button_two)).performClick();
		// button_two switches to one flat list of every protocol, sorted by title.
		assertEquals("Allergische reactie|Handen wassen|Instrumenten steriliseren|Meldformulier incidenten|Reanimatie", rows(list));
		tapRow(list, "Handen wassen");
		assertEquals(page("protocol_2"), shown(top(toc)));
		assertEquals("A-Z", top(toc)._titleTextView.getText().toString());

		((RadioButton) fragment(toc, "tocFragment").getView().findViewById(R.id.button_three)).performClick();
		assertEquals("Richtlijn infectiepreventie|Richtlijn privacy", rows(list));
		tapRow(list, "Richtlijn privacy");
		assertEquals(page("guideline_2"), shown(top(toc)));
		assertEquals("Richtlijnen", top(toc)._titleTextView.getText().toString());

		// Only the two protocol pages leave a row; the PDF and the guideline do not. The referrer
		// is the list mode: category with Spoed's id 2 in the first row, and alphabetic with -1 in
		// the second.
		assertEquals("protocol 5 category 2 |protocol 2 alphabetic -1 ", views());
	}

	@Test
	public void zoekenListsEveryKindForATermOfTwoOrMoreCharacters() throws Exception {
		startWithContent();
		Activity search = tab(1);
		EditText term = fragment(search, "searchFragment").getView().findViewById(R.id.search_term);
		ListView list = list(search, "searchFragment");
		term.setText("h");
		// A single character gives no results, while the full term matches news, protocols,
		// guidelines and assistants, all sorted by title.
		assertEquals(0, list.getAdapter().getCount());
		term.setText("Hygiëne");
		assertEquals("Checklist opening praktijk|Handen wassen|Instrumenten steriliseren|Nieuwe autoclaaf in gebruik|Richtlijn infectiepreventie", rows(list));

		tapRow(list, "Nieuwe autoclaaf in gebruik");
		assertEquals(page("news_item_1"), shown(top(search)));
		tapRow(list, "Checklist opening praktijk");
		assertPdfViewerOpened("checklist_opening.pdf");
		// Views opened from search carry the referrer type search, id -1, and the term as
		// referrer_data.
		assertEquals("newsItem 1 search -1 Hygiëne|assistant 1 search -1 Hygiëne", views());
	}

	@Test
	public void nieuwsberichtenListsNewestFirstAndOpensAnItem() throws Exception {
		startWithContent();
		Activity news = tab(2);
		ListView list = list(news, "newsItemFragment");
		assertEquals("Rooster kerstdagen|Griepprik voor medewerkers|Nieuwe autoclaaf in gebruik", rows(list));
		tapRow(list, 0);
		assertEquals(page("news_item_3"), shown(top(news)));
		assertEquals("Nieuwsberichten", top(news)._titleTextView.getText().toString());
		// A news item opened from the news list records an empty referrer type, id -1 and empty
		// data.
		assertEquals("newsItem 3  -1 ", views());
	}

	static void back(Activity activity) {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	@Test
	public void backStepsOutOfAnImageThenPopsThePageThenAsksToClose() throws Exception {
		Activity toc = openHandenWassen();
		DetailsFragment details = top(toc);
		WebView web = details._webView;
		// Simulates following a link to an image in the same folder, as a tap inside the page
		// would.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page("protocol_2").replace("protocol_2.html", "handen.png"));
		shadowOf(web).setCanGoBack(true); // the renderer's history now holds the page and the image

		back(toc);
		// While the WebView can go back, back calls goBack once and leaves the same
		// DetailsFragment on top.
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertSame(details, top(toc));
		shadowOf(web).setCanGoBack(false);
		back(toc);
		// With no history left, back pops the page and uncovers the list.
		assertTrue(((FragmentNavigationActivity) toc).getTopFragment() instanceof TOCFragment);

		// At the root, back asks with close_text: no keeps the activity and yes finishes it.
		back(toc);
		assertEquals(text(R.string.close_text), message(latestAlert()));
		press(latestAlert(), android.content.DialogInterface.BUTTON_NEGATIVE);
		assertFalse(toc.isFinishing());
		back(toc);
		pressYes(latestAlert());
		assertTrue(toc.isFinishing());
	}

	static boolean onScreen(Fragment fragment) {
		// A fragment counts as shown only if its view hangs directly in master_frame_layout, not
		// merely because its view exists.
		return fragment.getView() != null && fragment.getView().getParent() == fragment.getActivity().findViewById(R.id.master_frame_layout);
	}

	/** A plain push replaces what the container shows; this support library's replace takes every other fragment. */
	@Test
	public void plainAndAnimatedStepsMixedLeaveThePageOnScreen() throws Exception {
		FragmentNavigationActivity toc = (FragmentNavigationActivity) openHandenWassen();
		toc.popFragment(false);
		assertTrue("the list after a plain pop", onScreen(fragment(toc, "tocFragment")));

		toc.pushFragment(new DetailsFragment(), false);
		back(toc);
		assertTrue("the list after back", onScreen(fragment(toc, "tocFragment")));

		toc.pushFragment(new DetailsFragment(), false);
		toc.popToRootFragment(true);
		idle();
		assertTrue("the list after an animated pop to the root", onScreen(fragment(toc, "tocFragment")));

		tapRow(list(toc, "tocFragment"), "Handen wassen");
		toc.popToRootFragment(false);
		assertTrue("the list after a plain pop to the root", onScreen(fragment(toc, "tocFragment")));

		tapRow(list(toc, "tocFragment"), "Handen wassen");
		// After two row taps and a plain push of a blank DetailsFragment, back must leave the last
		// page on screen with its URL and its category title.
		tapRow(list(toc, "tocFragment"), "Handen wassen");
		toc.pushFragment(new DetailsFragment(), false);
		back(toc);
		assertTrue("the page after back", onScreen(top(toc)));
		assertEquals(page("protocol_2"), shown(top(toc)));
		assertEquals("Hygiëne", top(toc)._titleTextView.getText().toString());
	}

	@Test
	public void aRecreatedTabStillPopsThePageItPushes() throws Exception {
		installContent(serverTimestamp());
		// No MainActivity is started, so the test calls loadData and createStatisticsDatabase
		// itself. recreate rebuilds the tab, and the page pushed from the new instance must still
		// pop back to the list.
		app().loadData();
		app().createStatisticsDatabase();
		ActivityController<TOCActivity> tab = Robolectric.buildActivity(TOCActivity.class).setup();
		tab.recreate();
		idle();
		tapRow(list(tab.get(), "tocFragment"), "Spoed");
		tapRow(list(tab.get(), "tocFragment"), "Reanimatie");
		back(tab.get());
		assertTrue(fragment(tab.get(), R.id.master_frame_layout) instanceof TOCFragment);
	}

	@Test
	public void linksInAPageGoToThePdfViewerTheWebViewOrTheirIntents() throws Exception {
		Activity toc = openHandenWassen();
		WebView web = top(toc)._webView;
		android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
		String folder = page("x").replace("x.html", "");

		// A PDF link returns false but still opens the viewer. An image link, matched regardless
		// of case, is loaded into the WebView and starts no activity.
		assertFalse(client.shouldOverrideUrlLoading(web, folder + "meldformulier.pdf"));
		assertPdfViewerOpened("meldformulier.pdf");
		assertFalse(client.shouldOverrideUrlLoading(web, folder + "handen.PNG"));
		assertEquals(folder + "handen.PNG", shadowOf(web).getLastLoadedUrl());
		assertNull(shadowOf(app()).getNextStartedActivity());

		String[][] links = {{"mailto:info@tmz.example", Intent.ACTION_VIEW}, {"tel:0701234567", Intent.ACTION_DIAL}, {"https://www.tmz.example/", Intent.ACTION_VIEW}};
		for (String[] link : links) {
			// mailto and https links start ACTION_VIEW and tel links start ACTION_DIAL, each with
			// the link as data. Returning true keeps the WebView from loading them itself.
			assertTrue(client.shouldOverrideUrlLoading(web, link[0]));
			Intent intent = shadowOf(app()).getNextStartedActivity();
			assertEquals(link[1], intent.getAction());
			assertEquals(link[0], intent.getDataString());
		}
	}

	@Test
	public void assistantListsTheAssistantsAndOpensTheirPdf() throws Exception {
		installContent(serverTimestamp());
		// loadData is called directly because no MainActivity is started to do it.
		app().loadData();
		Activity assistant = Robolectric.buildActivity(AssistantActivity.class).setup().get();
		idle();
		ListView list = list(assistant, "assistantFragment");
		assertEquals("Checklist opening praktijk|Stappenplan ontruiming", rows(list));
		tapRow(list, "Stappenplan ontruiming");
		assertPdfViewerOpened("ontruiming.pdf");
	}

	@Test
	public void remainderMenuPushesTheInfoPageAndTheSmoelenboek() {
		RemainderActivity remainder = Robolectric.buildActivity(RemainderActivity.class).setup().get();
		idle();
		// The contact button pushes the Info page and back returns to the menu; the smoelenboek
		// button then pushes the contacts list.
		remainder.getTopFragment().getView().findViewById(R.id.contact).performClick();
		idle();
		assertTrue(remainder.getTopFragment() instanceof InfoFragment);
		back(remainder);
		assertTrue(remainder.getTopFragment() instanceof RemainderFragment);
		remainder.getTopFragment().getView().findViewById(R.id.smoelenboek).performClick();
		idle();
		assertTrue(remainder.getTopFragment() instanceof ContactsFragment);
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void tabletShowsThePageInThePaneBesideTheList() throws Exception {
		Activity toc = openHandenWassen();
		// On xlarge screens the page opens in detail_frame_layout beside the list, which stays on
		// top of the stack.
		assertEquals(page("protocol_2"), shown((DetailsFragment) fragment(toc, R.id.detail_frame_layout)));
		assertTrue(((FragmentNavigationActivity) toc).getTopFragment() instanceof TOCFragment);

		Activity news = tab(2);
		tapRow(list(news, "newsItemFragment"), 0);
		assertEquals(page("news_item_3"), shown((DetailsFragment) fragment(news, R.id.detail_frame_layout)));
		assertTrue(((FragmentNavigationActivity) news).getTopFragment() instanceof NewsItemFragment);
	}

	@Test
	public void stringSimplifierFoldsAccentsSeparatorsAndCase() {
		// The cases pin the behaviour down by example: accents fold and case drops ("Hygiëne"
		// gives "hygiene", "Łódź Straße" gives "lodz-strasse"). "a . b" gives "a--b" while "Café
		// Noir!" gives "cafe-noir". A leading space gives a leading dash, "..." is kept as is, and
		// null gives null.
		assertEquals("hygiene", StringSimplifier.simplifiedString("Hygiëne"));
		assertEquals("cafe-noir", StringSimplifier.simplifiedString("Café  Noir!"));
		assertEquals("lodz-strasse", StringSimplifier.simplifiedString("Łódź Straße"));
		assertEquals("a--b", StringSimplifier.simplifiedString("a . b"));
		assertEquals("-ab", StringSimplifier.simplifiedString(" ab"));
		assertEquals("...", StringSimplifier.simplifiedString("..."));
		assertNull(StringSimplifier.simplifiedString(null));
	}
}

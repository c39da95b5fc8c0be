package com.velderex.TMZ_Den_Haag;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

import image.SmartImageView;
import utils.FragmentNavigationActivity;

/** Login, the staff directory, a contact's page and editing one's own data. */
public class SmoelenboekTest extends AppTestCase {
	Activity contacts;

	View screen() {
		return fragment(contacts, "contactFragment").getView();
	}

	ListView list() {
		return screen().findViewById(android.R.id.list);
	}

	void typeAndLogin(String email, String password) {
		((EditText) screen().findViewById(R.id.edtUsername)).setText(email);
		((EditText) screen().findViewById(R.id.edtPassword)).setText(password);
		screen().findViewById(R.id.loginBtn).performClick();
		idleUntil("the login answer", () -> !(latestAlert() instanceof ProgressDialog));
	}

	void waitForDirectory() {
		idleUntil("the directory", () -> screen().findViewById(R.id.displayContactsLinearLayout).getVisibility() == View.VISIBLE
				&& list().getAdapter().getCount() > 0);
	}

	void openDirectoryAs(String email, String password) {
		start();
		contacts = tab(3);
		typeAndLogin(email, password);
		waitForDirectory();
	}

	void alphabetic() {
		screen().findViewById(R.id.button_three).performClick();
		idle();
	}

	@Test
	public void loginShowsTheDirectoryOrTheServersMessageOrUnexpectedError() {
		start();
		contacts = tab(3);
		assertEquals(View.VISIBLE, screen().findViewById(R.id.loginLinearLayout).getVisibility());

		typeAndLogin("anna@tmz.example", "fout");
		assertEquals(text(R.string.cant_login), shadowOf(latestAlert()).getTitle().toString());
		assertEquals("Onbekend e-mailadres of verkeerd wachtwoord.", message(latestAlert()));
		pressYes(latestAlert());

		withServiceUnreachable(() -> {
			typeAndLogin("anna@tmz.example", "geheim");
			assertEquals(text(R.string.unexpected_error), message(latestAlert()));
			pressYes(latestAlert());
		});
		assertEquals(View.VISIBLE, screen().findViewById(R.id.loginLinearLayout).getVisibility());

		typeAndLogin("anna@tmz.example", "geheim");
		waitForDirectory();
		assertEquals(View.GONE, screen().findViewById(R.id.loginLinearLayout).getVisibility());
		assertEquals(View.VISIBLE, screen().findViewById(R.id.logoutButton).getVisibility());
	}

	@Test
	public void directoryShowsCategoriesOrTheAlphabetFiltersRefreshesAndLogsOut() {
		openDirectoryAs("anna@tmz.example", "geheim");
		assertEquals("Tandartsen|Assistenten|Management", rows(list()));
		tapRow(list(), "Assistenten");
		assertEquals("Tandartsen|Assistenten|Dirk Bakker|Bram Jansen|Management", rows(list()));
		tapRow(list(), "Assistenten");
		assertEquals("Tandartsen|Assistenten|Management", rows(list()));

		EditText search = screen().findViewById(R.id.edtSearchsContacts);
		search.setText("ORTHO");
		assertEquals("Tandartsen|Management", rows(list()));
		alphabetic();
		assertEquals("Carla de Vries (MSc)", rows(list()));
		search.setText("jans");
		assertEquals("Bram Jansen", rows(list()));
		search.setText("");
		assertEquals("Dirk Bakker|Anna van Dijk|Bram Jansen|Carla de Vries (MSc)", rows(list()));

		Object before = ((ContactsFragment) fragment(contacts, "contactFragment"))._adapter.getRow(0);
		screen().findViewById(R.id.refreshContacts).performClick();
		idleUntil("the reloaded directory", () -> list().getAdapter().getCount() > 0
				&& ((ContactsFragment) fragment(contacts, "contactFragment"))._adapter.getRow(0) != before);
		assertEquals("Dirk Bakker|Anna van Dijk|Bram Jansen|Carla de Vries (MSc)", rows(list()));

		screen().findViewById(R.id.logoutButton).performClick();
		assertEquals(View.VISIBLE, screen().findViewById(R.id.loginLinearLayout).getVisibility());
		assertEquals(View.GONE, screen().findViewById(R.id.contactsLinearLayout).getVisibility());
	}

	@Test
	public void anExpiredSessionReturnsToTheLoginForm() {
		app().getSharedPreferences("userIsAuthenticated", Context.MODE_PRIVATE).edit().putBoolean("userIsAuthenticated", true).commit();
		start();
		contacts = tab(3);
		idleUntil("the login form", () -> screen().findViewById(R.id.loginLinearLayout).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, screen().findViewById(R.id.contactsLinearLayout).getVisibility());
	}

	DetailsFragment openContact(String name) {
		tapRow(list(), name);
		return (DetailsFragment) ((FragmentNavigationActivity) contacts).getTopFragment();
	}

	static String html(DetailsFragment details) {
		return shadowOf(details._webView).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void contactPageShowsTheTemplateAndTheEditButtonOnlyForOneself() {
		openDirectoryAs("anna@tmz.example", "geheim");
		alphabetic();
		DetailsFragment page = openContact("Anna van Dijk");
		assertEquals("Anna van Dijk", page._titleTextView.getText().toString());
		assertTrue(html(page), html(page).contains("<h2>Anna van Dijk</h2>"));
		assertTrue(html(page), html(page).contains("<th align=\"left\">Functie</th><td>Tandarts</td>"));
		assertEquals(View.VISIBLE, page.changeData.getVisibility());
		HandbookTest.back(contacts);

		page = openContact("Bram Jansen");
		assertTrue(html(page).contains("<th align=\"left\">Afdeling</th><td>Kinderafdeling</td>"));
		assertEquals(View.GONE, page.changeData.getVisibility());
		assertEquals("contact 1 alphabetic -1 |contact 2 alphabetic -1 ", views());
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void tabletShowsTheContactInThePaneWithTheTabletTemplate() {
		openDirectoryAs("carla@tmz.example", "welkom");
		tapRow(list(), "Management");
		tapRow(list(), "Carla de Vries (MSc)");
		DetailsFragment pane = (DetailsFragment) fragment(contacts, R.id.detail_frame_layout);
		assertTrue(html(pane), html(pane).contains("<h1>Carla de Vries (MSc)</h1>"));
		assertEquals(View.VISIBLE, pane.changeData.getVisibility());
		assertEquals("contact 3 category -1 Management", views());
	}

	/** Logs in outside the app and changes the contact there, as the user could from another device. */
	static void changeOnTheServer(String email, String password, int id, String type, byte[] form) throws Exception {
		HttpURLConnection login = post("https://service.example/api/users/login.json", "application/x-www-form-urlencoded", ("email=" + email + "&password=" + password).getBytes(), null);
		String session = login.getHeaderField("Set-Cookie").split(";")[0];
		assertEquals("ok", new JSONObject(new String(login.getInputStream().readAllBytes())).getString("status"));
		assertEquals("ok", new JSONObject(new String(post("https://service.example/api/contacts/" + id + ".json", type, form, session).getInputStream().readAllBytes())).getString("status"));
	}

	static HttpURLConnection post(String url, String type, byte[] form, String cookie) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", type);
		if (cookie != null) {
			connection.setRequestProperty("Cookie", cookie);
		}
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form);
		}
		return connection;
	}

	DialogActivity openEditor(ShadowActivity.IntentForResult request) {
		assertEquals(DialogActivity.class.getName(), request.intent.getComponent().getClassName());
		DialogActivity editor = Robolectric.buildActivity(DialogActivity.class, request.intent).setup().get();
		idle();
		return editor;
	}

	/** The row of the index-th attribute, added after the buttons, the photo and the five name fields. */
	static View attributeRow(DialogActivity editor, int index) {
		return ((ViewGroup) editor.findViewById(R.id.linearLayoutContactInfo)).getChildAt(7 + index);
	}

	@Test
	public void editingOneselfPostsOnlyTheChangesAndThePhotoThenShowsThem() throws Exception {
		openDirectoryAs("anna@tmz.example", "geheim");
		alphabetic();
		DetailsFragment page = openContact("Anna van Dijk");
		page.changeData.performClick();
		ShadowActivity.IntentForResult request = shadowOf(contacts).getNextStartedActivityForResult();
		DialogActivity editor = openEditor(request);

		assertEquals("Anna", editor.edtFirstName.getText().toString());
		assertEquals("van", editor.edtMiddleName.getText().toString());
		EditText phone = attributeRow(editor, 0).findViewById(R.id.attributeEditText);
		Spinner department = attributeRow(editor, 1).findViewById(R.id.attributeDropDown);
		EditText function = attributeRow(editor, 2).findViewById(R.id.attributeEditText);
		assertEquals("070-1234501", phone.getText().toString());
		assertEquals("Behandelkamers", department.getSelectedItem());
		assertEquals("Tandarts", function.getText().toString());

		changeOnTheServer("anna@tmz.example", "geheim", 1, "application/x-www-form-urlencoded",
				"last_name=Dijkstra&attribute_values%5B0%5D%5Battribute_id%5D=1&attribute_values%5B0%5D%5Bvalue%5D=070-9999999".getBytes());

		editor.edtFirstName.setText("Annie");
		function.setText("Kaakchirurg");
		department.setSelection(1);
		editor.imageView.performClick();
		ShadowActivity.IntentForResult chooser = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		shadowOf(editor).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		idle();

		editor._buttonCommit.performClick();
		idleUntil("the saved contact", editor::isFinishing);
		assertEquals(DialogActivity.EDIT_CONTACT, shadowOf(editor).getResultCode());
		assertTrue(shadowOf(editor).getResultIntent().getBooleanExtra("modified", false));

		shadowOf(contacts).receiveResult(request.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		idle();
		assertTrue(((FragmentNavigationActivity) contacts).getTopFragment() instanceof ContactsFragment);
		assertEquals("Dirk Bakker|Annie van Dijk|Bram Jansen|Carla de Vries (MSc)", rows(list()));

		screen().findViewById(R.id.refreshContacts).performClick();
		idleUntil("the reloaded directory", () -> rows(list()).contains("Annie van Dijkstra"));
		Contact annie = (Contact) ((ContactsFragment) fragment(contacts, "contactFragment"))._adapter.getRow(indexOfRow(list(), "Annie van Dijkstra"));
		String values = "";
		for (AttributeValue value : annie.attributeValues) {
			values += value.attributeID + "=" + value.value + ";";
		}
		assertEquals("1=070-9999999;2=Kinderafdeling;4=Kaakchirurg;", values);
		assertEquals("https://service.example/photos/1/thumbnail.jpg", annie.photoThumbnailURL);

		ContactListItem row = (ContactListItem) list().getAdapter().getView(indexOfRow(list(), "Annie van Dijkstra"), null, list());
		SmartImageView picture = row.findViewById(R.id.smartImageView);
		idleUntil("the uploaded photo", () -> picture.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) picture.getDrawable()).getBitmap() != null);
	}

	@Test
	public void editorShowsTheServersRefusalAndBackCloses() {
		openDirectoryAs("anna@tmz.example", "geheim");
		alphabetic();
		Contact bram = (Contact) ((ContactsFragment) fragment(contacts, "contactFragment"))._adapter.getRow(indexOfRow(list(), "Bram Jansen"));
		bram.allowEdit = true; // as a directory loaded before the server took the right away would say
		app().contactToEdit = bram;
		DialogActivity editor = Robolectric.buildActivity(DialogActivity.class).setup().get();
		editor.edtFirstName.setText("Bert");
		editor._buttonCommit.performClick();
		idleUntil("the refusal", () -> latestAlert() != null && !(latestAlert() instanceof ProgressDialog));
		assertEquals("U kunt alleen uw eigen gegevens wijzigen.", message(latestAlert()));
		assertFalse(editor.isFinishing());
		assertEquals("Bram", bram.firstName);

		pressYes(latestAlert());
		editor.buttonBack.performClick();
		assertTrue(editor.isFinishing());
	}

	@Test
	public void aGalleryPhotoWithoutAFilePathOrWithExtrasIsKept() throws Exception {
		Contact me = new Contact((JSONObject) null);
		me.allowEdit = true;
		app().contactToEdit = me;
		DialogActivity editor = Robolectric.buildActivity(DialogActivity.class).setup().get();
		editor.imageView.performClick();
		ShadowActivity.IntentForResult chooser = shadowOf(editor).getNextStartedActivityForResult();

		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no file, no bitmap
		Uri picked = Uri.parse("content://gallery.example/images/7");
		RoboCursor noFilePath = new RoboCursor();
		noFilePath.setColumnNames(List.of(MediaStore.Images.Media.DATA));
		noFilePath.setResults(new Object[][] {{null}});
		shadowOf(editor.getContentResolver()).setCursor(picked, noFilePath);
		shadowOf(editor.getContentResolver()).registerInputStream(picked, new FileInputStream("src/main/res/drawable/no_photo.png"));
		shadowOf(editor).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked).putExtra("from", "gallery"));

		assertEquals(64, ((BitmapDrawable) editor.imageView.getDrawable()).getBitmap().getWidth());
		assertNotNull(editor.byteArray);
	}

	@Test
	public void apiClientSendsTheQueryOfAGetAndAJsonBodyToAnyPath() throws Exception {
		JsonHttpResponseHandler search = new JsonHttpResponseHandler();
		ApiClient.get("contacts.json", new RequestParams("term", "tand"), search);
		assertEquals("term=tand", search.getRequestURI().getQuery());

		JSONObject[] answer = new JSONObject[1];
		JsonHttpResponseHandler login = new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				answer[0] = response;
			}
		};
		ApiClient.post(app(), "users/login.json", new JSONObject().put("email", "anna@tmz.example"), login);
		idleUntil("the login answer", () -> answer[0] != null);
		assertEquals(ApiClient.BASE_URL + "users/login.json", login.getRequestURI().toString());
		assertEquals("error", answer[0].getString("status"));
	}

	@Test
	public void fullNameAddsTheMiddleNameAndTheSuffixWhenPresent() {
		Contact contact = new Contact((JSONObject) null);
		contact.firstName = "Anna";
		contact.lastName = "Dijk";
		contact.middleName = "";
		contact.suffix = "";
		assertEquals("Anna Dijk", contact.getFullName());
		contact.middleName = "van";
		assertEquals("Anna van Dijk", contact.getFullName());
		contact.suffix = "MSc";
		assertEquals("Anna van Dijk (MSc)", contact.getFullName());
		contact.middleName = "";
		assertEquals("Anna Dijk (MSc)", contact.getFullName());
		assertEquals("Dijk, Anna", contact.getSortName());
	}
}

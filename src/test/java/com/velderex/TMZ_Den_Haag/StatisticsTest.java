package com.velderex.TMZ_Den_Haag;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import utils.AsyncLoader;

/** The statistics sent on each resume, and utils.AsyncLoader. */
public class StatisticsTest extends AppTestCase {
	static final File POSTED = new File("target/standin/statistics.log");

	static String postedSince(long length) throws Exception {
		byte[] all = POSTED.exists() ? Files.readAllBytes(POSTED.toPath()) : new byte[0];
		return new String(all, (int) length, all.length - (int) length, "UTF-8");
	}

	void recordTwoViews() throws Exception {
		installContent(serverTimestamp());
		start();
		idleUntil("the loaded content", () -> app().getCategories() != null);
		ListView toc = fragment(tab(0), "tocFragment").getView().findViewById(android.R.id.list);
		tapRow(toc, "Hygiëne");
		tapRow(toc, "Handen wassen");
		tapRow((ListView) fragment(tab(2), "newsItemFragment").getView().findViewById(android.R.id.list), 0);
		assertEquals("protocol 2 category 1 |newsItem 3  -1 ", views());
		// a submission deletes only the views of the seconds before it started
		long later = System.currentTimeMillis() + 1100;
		idleUntil("a later second", () -> System.currentTimeMillis() > later);
	}

	@Test
	public void resumeSendsTheRecordedViewsAndDeletesThemOnOk() throws Exception {
		long before = POSTED.length();
		recordTwoViews();
		assertEquals("nothing recorded, nothing posted", "", postedSince(before));

		controller.pause().resume();
		idleUntil("the views to be deleted", () -> views().isEmpty());
		JSONObject posted = new JSONObject(postedSince(before));
		assertEquals(0, posted.getInt("user"));
		assertEquals("android", posted.getString("device_type"));
		JSONArray statistics = posted.getJSONArray("statistics");
		assertEquals(2, statistics.length());
		assertEquals("protocol", statistics.getJSONObject(0).getString("resource_type"));
		assertEquals(2, statistics.getJSONObject(0).getInt("resource_id"));
		assertEquals("newsItem", statistics.getJSONObject(1).getString("resource_type"));
	}

	@Test
	public void aFailedSubmissionKeepsTheViews() throws Exception {
		recordTwoViews();
		long before = POSTED.length();
		withServiceUnreachable(() -> {
			controller.pause().resume();
			idle();
		});
		assertEquals("", postedSince(before));
		assertEquals("protocol 2 category 1 |newsItem 3  -1 ", views());
	}

	@Test
	public void aReopenedStatisticsDatabaseKeepsRecordingAndEveryViewIsConverted() {
		app().createStatisticsDatabase();
		StatisticsDatabaseHelper statistics = app().getStatistics();
		statistics.addViewForResourceWithType(2, "protocol", "protocol tab", 1, "category", "");
		statistics.close();
		statistics.getDatabase(app());
		statistics.addViewForResourceWithType(3, "newsItem", "news tab", -1, "", "");
		assertEquals("protocol 2 category 1 |newsItem 3  -1 ", views());

		String params = statistics.convertStatisticsToRequestParams(7).toString();
		assertTrue(params, params.contains("statistics[0][resource_id]=2") && params.contains("statistics[1][resource_id]=3"));
	}

	static class Answer implements AsyncLoader.AsyncRequestCallback {
		String body;
		boolean failed;
		Thread thread;

		public void onRequestCompleted(String responseString) {
			body = responseString;
			thread = Thread.currentThread();
		}

		public void onRequestFailed() {
			failed = true;
			thread = Thread.currentThread();
		}
	}

	@Test
	public void asyncLoaderAnswersOnItsThreadAndCachesImages() throws Exception {
		AsyncLoader loader = new AsyncLoader();
		Answer malformed = new Answer(), time = new Answer(), missing = new Answer(), login = new Answer();
		loader.getUrl("https://service.example/api/two words.json", malformed);
		loader.getUrl(PACKAGE_URL + "/time", time);
		loader.getUrl("https://service.example/api/none.json", missing);
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("email", "anna@tmz.example"));
		form.add(new BasicNameValuePair("password", "fout"));
		loader.postUrl("https://service.example/api/users/login.json", form, login);
		idleUntil("the answers", () -> login.thread != null);
		assertTrue(malformed.failed);
		assertEquals(serverTimestamp(), time.body.trim());
		assertSame(Thread.currentThread(), time.thread);
		assertTrue(missing.failed);
		assertEquals("error", new JSONObject(login.body).getString("status"));

		ByteArrayOutputStream photo = new ByteArrayOutputStream();
		photo.write("--b\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"photo.png\"\r\n\r\n".getBytes());
		photo.write(Files.readAllBytes(new File("src/main/res/drawable/no_photo.png").toPath()));
		photo.write("\r\n--b--\r\n".getBytes());
		SmoelenboekTest.changeOnTheServer("carla@tmz.example", "welkom", 3, "multipart/form-data; boundary=b", photo.toByteArray());
		String url = "https://service.example/photos/3.jpg";
		ImageView first = new ImageView(RuntimeEnvironment.getApplication());
		assertFalse(loader.downloadImage(url, first));
		idleUntil("the picture", () -> first.getDrawable() instanceof BitmapDrawable);
		assertEquals(64, ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth());
		ImageView second = new ImageView(RuntimeEnvironment.getApplication());
		assertTrue(loader.downloadImage(url, second));
		assertSame(((BitmapDrawable) first.getDrawable()).getBitmap(), ((BitmapDrawable) second.getDrawable()).getBitmap());
	}
}

/*
 * Sends the app's HTTP requests through one shared static AsyncHttpClient and turns relative paths
 * into absolute URLs. Most paths are appended to BASE_URL, but the two statistics paths go to the
 * bare host URL instead. The client is shared, so setCookieStore and setTimeOut affect every
 * request made after they are called.
 */
package com.velderex.TMZ_Den_Haag;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

public class ApiClient {
	private static AsyncHttpClient client = new AsyncHttpClient();

	private static final String URL = "https://service.example";
	public static final String BASE_URL = "https://service.example/api/";
	
	public static void get(String url, AsyncHttpResponseHandler responseHandler) {
		if(url.equals("/statistieken/user.json")){
			client.get(URL+url, responseHandler);
		}else{
			client.get(getAbsoluteUrl(url), responseHandler);
		}
	}
	
	public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		if(url.equals("/statistieken/user.json")){
			client.get(URL+url, params, responseHandler);
		}else{
			client.get(getAbsoluteUrl(url), params, responseHandler);
		}
	}
	
	/**
	 * Uses the same routing as get, keyed on "/statistieken.json", and sends params as a form
	 * body.
	 */
	public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
	 if(url.equals("/statistieken.json")){
	     client.post(URL+url, params, responseHandler);
	 }else{
	     client.post(getAbsoluteUrl(url), params, responseHandler);
	}
	}

	public static void post(Context context, String url, JSONObject params, AsyncHttpResponseHandler responseHandler) {
	 // As with the other posts, only the statistics post goes to the host root.
	 String absoluteUrl = getAbsoluteUrl(url);
	 if(url.equals("/statistieken.json")){
	     absoluteUrl = URL+url;
	 }
		// Sends the JSON text as a UTF-8 body; if the encoding is rejected, the exception is only
		// printed and no request is sent.
		try {
			StringEntity entity = new StringEntity(params.toString(), "UTF-8");
			entity.setContentType(new BasicHeader("Content-Type", "application/json"));
		    client.post(context, absoluteUrl, entity, "application/json", responseHandler);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	public static void setCookieStore(PersistentCookieStore cookieStore) {
		client.setCookieStore(cookieStore);
	}

	private static String getAbsoluteUrl(String relativeUrl) {
		return BASE_URL + relativeUrl;
	}
	
	public static void setTimeOut(int timeoutMillis) {
		client.setTimeout(timeoutMillis);
	}
}

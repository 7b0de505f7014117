package com.elderex.library;

import android.os.AsyncTask;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Runs the handler's request off the main thread and hands the response body (null on failure)
 * to handler.onResponse.
 */
public class HttpAsyncTask extends AsyncTask<Void, Void, String> {
	private HttpHandler handler;

	public HttpAsyncTask(HttpHandler handler) {
		this.handler = handler;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			HttpClient httpClient = new DefaultHttpClient();
			return EntityUtils.toString(httpClient.execute(handler.getHttpRequestMethod()).getEntity());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		handler.onResponse(result);
	}
}

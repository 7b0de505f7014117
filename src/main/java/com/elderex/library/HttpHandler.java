/*
 * Subclasses supply the request and handle the response text; execute passes this handler to a new
 * HttpAsyncTask.
 */
package com.elderex.library;

import org.apache.http.client.methods.HttpUriRequest;

public abstract class HttpHandler {
	public abstract void onResponse(String response);

	public abstract HttpUriRequest getHttpRequestMethod();

	public void execute() {
		new HttpAsyncTask(this).execute();
	}

}

// Stand-in for the Facebook SDK 3 Response: the app only passes it around, so it is empty.
package com.facebook;

public class Response {

	Response() {
	}
}

// Stand-in for the Facebook SDK 3 SessionState: Facebook sign-in can't be had here, so only the
// two states the stand-in Session uses.
package com.facebook;

public enum SessionState {
	OPENED, CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}
}

// Stand-in for Google Play services' ConnectionResult: the stand-in clients never fail, so none
// is ever made; only the type is needed.
package com.google.android.gms.common;

public final class ConnectionResult {

	private ConnectionResult() {
	}
}

// Stand-in for Google Play services' class of the same name (a device host these machines lack, see README).
package com.google.android.gms.common;

public final class ConnectionResult {
	public static final int SUCCESS = 0;
}

// Stand-in for the Google Maps client's interface of the same name (not served, see README).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}

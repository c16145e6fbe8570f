// Stand-in for the Google Maps client's class of the same name (not served, see README).
package com.google.android.gms.maps.model;

/** A rectangle from its south-west to its north-east corner. */
public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}
}

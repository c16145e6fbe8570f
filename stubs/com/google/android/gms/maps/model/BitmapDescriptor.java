// Stand-in for the Google Maps client's class of the same name (not served, see README).
package com.google.android.gms.maps.model;

/** A marker's image: the drawable resource it is made from. */
public final class BitmapDescriptor {
	/** Read by what shows a map, in place of a renderer. */
	public final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}

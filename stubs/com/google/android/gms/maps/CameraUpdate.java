// Stand-in for the Google Maps client's class of the same name (not served, see README).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.function.Function;

/** A change of camera: the camera position it gives on a given map. Made by CameraUpdateFactory. */
public final class CameraUpdate {
	final Function<GoogleMap, CameraPosition> apply;

	CameraUpdate(Function<GoogleMap, CameraPosition> apply) {
		this.apply = apply;
	}
}

// Stand-in for the Google Maps client's class of the same name (not served, see README).
package com.google.android.gms.maps.model;

import java.util.List;
import java.util.function.Consumer;

/** A marker on a map; it stays in its map's list until it is removed. */
public final class Marker {
	private final List<Marker> map;
	private final Consumer<Marker> infoWindow;
	private LatLng position;
	private String title;
	private BitmapDescriptor icon;

	/** Made by GoogleMap.addMarker: map is the map's marker list, infoWindow shows this marker's window. */
	public Marker(MarkerOptions options, List<Marker> map, Consumer<Marker> infoWindow) {
		this.map = map;
		this.infoWindow = infoWindow;
		position = options.position;
		title = options.title;
		icon = options.icon;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/** Read by what shows a map, in place of a renderer. */
	public BitmapDescriptor getIcon() {
		return icon;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public void remove() {
		map.remove(this);
	}

	public void showInfoWindow() {
		infoWindow.accept(this);
	}
}

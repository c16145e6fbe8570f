// Stand-in for the Google Maps client's class of the same name (not served, see README).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
	private static final float MAX_ZOOM = 21;

	public static CameraUpdate newLatLng(LatLng latLng) {
		return new CameraUpdate(map -> new CameraPosition(latLng, map.getCameraPosition().zoom));
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(map -> new CameraPosition(latLng, zoom));
	}

	public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
		return new CameraUpdate(map -> cameraPosition);
	}

	/** Fits the bounds into the map's padded area, less padding pixels on each side. */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		return new CameraUpdate(map -> {
			int[] size = map.getPaddedSize();
			if (size[0] == 0 || size[1] == 0) {
				throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occurred for the map view.");
			}
			return fit(map, bounds, size[0], size[1], padding);
		});
	}

	/** Fits the bounds into a width x height rectangle, less padding pixels on each side. */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
		return new CameraUpdate(map -> fit(map, bounds, width, height, padding));
	}

	private static CameraPosition fit(GoogleMap map, LatLngBounds bounds, int width, int height, int padding) {
		double x1 = Projection.x(bounds.southwest.longitude), x2 = Projection.x(bounds.northeast.longitude);
		double y1 = Projection.y(bounds.northeast.latitude), y2 = Projection.y(bounds.southwest.latitude);
		double world = Projection.worldSize(map.density(), 0);
		// The zoom at which the larger share of the rectangle is filled; each step doubles the scale.
		double zoomX = Math.log((width - 2 * padding) / ((x2 - x1) * world)) / Math.log(2);
		double zoomY = Math.log((height - 2 * padding) / ((y2 - y1) * world)) / Math.log(2);
		float zoom = (float) Math.max(0, Math.min(MAX_ZOOM, Math.min(zoomX, zoomY)));
		return new CameraPosition(Projection.latLng((x1 + x2) / 2, (y1 + y2) / 2), zoom);
	}
}

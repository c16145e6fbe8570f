// Stand-in for the Google Maps client's class of the same name (not served, see README).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Turns screen points into points on the earth and back, in Web Mercator: at zoom z the world is
 * 256 dp * 2^z wide, and the camera target sits at the centre of the map's padded area.
 */
public final class Projection {
	private final CameraPosition camera;
	private final float density;
	private final float centerX, centerY;

	Projection(CameraPosition camera, float density, float centerX, float centerY) {
		this.camera = camera;
		this.density = density;
		this.centerX = centerX;
		this.centerY = centerY;
	}

	static double worldSize(float density, float zoom) {
		return 256 * density * Math.pow(2, zoom);
	}

	/** Longitude as a share of the world's width, 0 at 180 W. */
	static double x(double longitude) {
		return (longitude + 180) / 360;
	}

	/** Latitude as a share of the world's height, 0 at the top. */
	static double y(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	static LatLng latLng(double x, double y) {
		double latitude = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
		return new LatLng(latitude, x * 360 - 180);
	}

	public LatLng fromScreenLocation(Point point) {
		double world = worldSize(density, camera.zoom);
		return latLng(x(camera.target.longitude) + (point.x - centerX) / world,
				y(camera.target.latitude) + (point.y - centerY) / world);
	}

	public Point toScreenLocation(LatLng location) {
		double world = worldSize(density, camera.zoom);
		return new Point((int) Math.round(centerX + (x(location.longitude) - x(camera.target.longitude)) * world),
				(int) Math.round(centerY + (y(location.latitude) - y(camera.target.latitude)) * world));
	}
}

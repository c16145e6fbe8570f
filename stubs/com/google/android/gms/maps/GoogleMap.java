// Stand-in for the Google Maps client's class of the same name (not served, see README).
// No tiles are drawn: the map keeps its camera, markers and listeners and does their work.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	/** How far from a marker's point, in dp, a tap still hits it. */
	private static final int TOUCH_RADIUS = 24;

	private final View view;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private int paddingLeft, paddingTop, paddingRight, paddingBottom;
	private OnMarkerClickListener markerClickListener;
	private OnCameraChangeListener cameraChangeListener;
	private InfoWindowAdapter infoWindowAdapter;

	GoogleMap(View view) {
		this.view = view;
	}

	float density() {
		return view.getResources().getDisplayMetrics().density;
	}

	/** Width and height of the map's view less its padding. */
	int[] getPaddedSize() {
		return new int[] { view.getWidth() - paddingLeft - paddingRight, view.getHeight() - paddingTop - paddingBottom };
	}

	/** No tiles are drawn, so the type changes nothing here. */
	public void setMapType(int type) {
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setPadding(int left, int top, int right, int bottom) {
		paddingLeft = left;
		paddingTop = top;
		paddingRight = right;
		paddingBottom = bottom;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Projection getProjection() {
		int[] size = getPaddedSize();
		return new Projection(camera, density(), paddingLeft + size[0] / 2f, paddingTop + size[1] / 2f);
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.apply.apply(this);
		if (cameraChangeListener != null) {
			cameraChangeListener.onCameraChange(camera);
		}
	}

	/** Nothing is drawn between the two positions, so this ends where moveCamera does. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers, this::showInfoWindow);
		markers.add(marker);
		return marker;
	}

	/** The markers that were added and not removed, oldest first; read in place of a renderer. */
	public List<Marker> getMarkers() {
		return markers;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	/** Asks the adapter for the marker's window, which a renderer would draw over the map. */
	private void showInfoWindow(Marker marker) {
		if (infoWindowAdapter != null) {
			infoWindowAdapter.getInfoWindow(marker);
		}
	}

	/**
	 * A tap on the map's view at (x, y): the topmost marker within reach goes to the click
	 * listener; when none consumes it, the camera moves to the marker and its info window shows.
	 */
	void onTap(float x, float y) {
		Projection projection = getProjection();
		float reach = TOUCH_RADIUS * density();
		for (int i = markers.size() - 1; i >= 0; i--) {
			Marker marker = markers.get(i);
			Point p = projection.toScreenLocation(marker.getPosition());
			if (Math.hypot(p.x - x, p.y - y) <= reach) {
				if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
					moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
					marker.showInfoWindow();
				}
				return;
			}
		}
	}
}

/*
 * Activity that shows a MapsDialog for the integer "ari" extra and plots its places on a Google
 * map fragment. onCreate loads LocationData, picks the language from the "locale" extra, creates
 * the dialog and then requests the map asynchronously. Dismissing the dialog finishes the
 * activity. When the map arrives, setUpMap adds one marker per place of the ari and one per star,
 * hands them and the map to the dialog, and animates the camera after half a second. Tapping a
 * place marker centres the map on it and switches the dialog to that place's tab.
 */
package telrevo.maps.ac;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.TimingLogger;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

import telrevo.maps.R;
import telrevo.maps.ac.base.Location;
import telrevo.maps.ac.base.LocationData;
import telrevo.maps.dialog.MapsDialog;

public class MapsDialogActivity extends AppCompatActivity {
	/**
	 * Screen density, used to turn the 60dp bounds padding into pixels.
	 */
	float density;

	private GoogleMap mMap; // Null until the map callback has arrived.
	/**
	 * Kept for setUpMap, which runs later from the map callback and cannot read the onCreate
	 * local.
	 */
	private int ari;
	private LocationData ld;
	private MapsDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		density = getResources().getDisplayMetrics().density;
		TimingLogger tl = new TimingLogger("Dialog", "Ari");

		// The field is null on each new instance, so the data are always loaded here before the
		// dialog or map reads them.
		if (ld == null) {
			ld = new LocationData(this);
			ld.loadData();
		}

		tl.addSplit("Load Data");

		int ari = getIntent().getIntExtra("ari", 0);
		// A missing extra reads as 0, and the activity closes without building a dialog or map.
		if (ari == 0) {
			finish();
		} else {
			String locale = getIntent().getStringExtra("locale");
			// Only "in" selects language index 1; any other value, including a missing extra,
			// selects 0. The literal-first equals call also handles null.
			if ("in".equals(locale)) {
				ld.switchLanguage(1);
			} else {
				ld.switchLanguage(0);
			}
			this.ari = ari;
			tl.addSplit("Get Ari");

			dialog = new MapsDialog(MapsDialogActivity.this, ari, ld);
			dialog.show();
			tl.addSplit("Show Dialog");

			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					MapsDialogActivity.this.finish();
				}
			});

			// The dialog must exist before this call because the map callback passes markers and
			// the map to it.
			setUpMapIfNeeded();
			tl.addSplit("Show Map and Marker");
			tl.dumpToLog();
		}
	}

	private void setUpMapIfNeeded() {
		// Request the map only if it has not been set up yet.
		if (mMap == null) {
			SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
			fragment.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {
					mMap = googleMap;
					setUpMap();
				}
			});
		}
	}

	private void setUpMap() {
		mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		// Starts from a fixed wide view; the delayed animation below moves to the places once they
		// are known.
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(31.777444, 35.234935), 4));
		List<Integer> places = ld.getFromAri(ari);
		
		// clat/clon take the first place whose latitude is nonzero. A zero latitude leaves clat at
		// 0, so the next place is tried. The min/max values start at 0, meaning unset.
		float clat = 0, clon = 0;
		float minlat = 0, minlon = 0, maxlat = 0, maxlon = 0;
		for (int i = 0; i < places.size(); i++) {
			Location loc = ld.getLocFromId(places.get(i));
            float lat = loc.getLatitude();
            float lon = loc.getLongitude();
			if (clat == 0) {
				clat = loc.getLatitude();
				clon = loc.getLongitude();
			}
			// The bounds are seeded from the first place with a nonzero latitude and widen from
			// there; places with an unknown latitude leave them as they are.
			if (lat != 0) {
				if (minlat == 0) {	// Initial values
					minlat = lat;
					minlon = lon;
					maxlat = lat;
					maxlon = lon;
				} else {
					// Min and max start equal, so a latitude cannot be both below the minimum and
					// above the maximum, and the else-if loses nothing.
					if (lat < minlat) {
						minlat = lat;
					} else if (lat > maxlat) {
						maxlat = lat;
					}
				}

				if (lon > maxlon) {
					maxlon = lon;
				} else if (lon < minlon) {
					minlon = lon;
				}
			}
			
			// addMarker is still called with null for places of unknown latitude, so the dialog
			// receives one call per place in list order.
			Marker m = null;
			if (loc.getLatitude() != 0) {
				// The title carries the location id, which the click listener parses back. The
				// first place gets the selected icon and the rest get the other icon.
				m = mMap.addMarker(new MarkerOptions().position(new LatLng(lat + 0.000000000011, lon)).title("" + loc.getId())
						.anchor(0.5f, 0.9166667F).icon(BitmapDescriptorFactory.fromResource(i == 0 ? R.drawable.ic_selected_location : R.drawable.ic_other_location)));
			}
			dialog.addMarker(m);
		}
		// Final copies so the delayed Runnable can capture them.
		final float dlat = clat, dlon = clon;
		final float filat = minlat, filon = minlon;
		final float fxlat = maxlat, fxlon = maxlon;
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				// When every located place shares one point, the bounds collapse. The camera then
				// zooms to 5.5 on that point instead of fitting bounds.
				if (dlat != 0 && (filat == fxlat) && (filon == fxlon)) {
					CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(dlat, dlon), 5.5F);
					mMap.animateCamera(cu);
				} else if (dlat != 0) {
					LatLngBounds bounds;
					// If either span is under one degree, every side is padded by half of (1 -
					// smaller span). Example: lat span 0.4 and lon span 2 give add 0.3, widening
					// them to 1.0 and 2.6.
					if ((fxlat - filat < 1) || (fxlon - filon < 1)) {
						// Take minimum, then divide by 2 to get offset
						float add = (1 - Math.min((fxlat - filat), (fxlon - filon))) * 0.5f;
						bounds = new LatLngBounds(new LatLng(filat - add, filon - add), new LatLng(fxlat + add, fxlon + add));
					} else {
						bounds = new LatLngBounds(new LatLng(filat, filon), new LatLng(fxlat, fxlon));
					}
					CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, (int) (60 * density));
					mMap.animateCamera(cu);
				} else {
					CameraPosition cp = new CameraPosition.Builder().target(new LatLng(31.777444, 35.234935)).zoom(5.5f).build();
					mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
				}
			}
		}, 500);
		
		// Marker Clicking
		mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				// Star markers are titled "star" and ignored here. All other titles are numeric
				// ids. Returning true consumes the click, so the map's default marker handling
				// does not run.
				if (!marker.getTitle().equals("star")) {
				CameraUpdate clicked = CameraUpdateFactory.newLatLng(marker.getPosition());
				mMap.animateCamera(clicked);

				dialog.switchToTab(Integer.parseInt(marker.getTitle()));
				}
				return true;
			}
		});
		
		// Stars
		for (int i : ld.getStars()) {
			Location loc = ld.getLocFromId(i);
			// Stars are anchored at the icon centre, unlike place markers, which are anchored near
			// the bottom tip.
			Marker l = mMap.addMarker(new MarkerOptions().position(loc.getLatLng()).title("star")
					.anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_star_on_map)));
			dialog.addStar(i, l);
		}
		
		// The map is handed over only after all place and star markers are added, then the dialog
		// redraws them.
		dialog.addMap(mMap);
		dialog.redrawMarks();
	}
}

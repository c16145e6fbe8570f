// Stand-in for the Google Maps client's class of the same name (not served, see README).
package com.google.android.gms.maps;

public final class UiSettings {
	UiSettings() {
	}

	/** No map toolbar is drawn, so there is nothing to turn off. */
	public void setMapToolbarEnabled(boolean enabled) {
	}
}

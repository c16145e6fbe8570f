/*
 * Custom view that draws a map scale bar in its top-right corner, sized from how much ground one
 * inch of screen covers. setGoogleMap supplies the map. On each draw, onDraw reads the camera zoom
 * and calls recalc only when the zoom has changed; recalc measures the meters spanned by one inch
 * at the screen centre. onDraw then picks meters, feet or miles from the stored unit preference,
 * rounds the distance down to a single leading digit capped at 5, and shortens the bar by the same
 * ratio so its length matches the label. notifyDistanceUnitChanged rereads the preference and
 * redraws.
 */
package telrevo.maps.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.support.v4.graphics.ColorUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

import yuku.afw.storage.Preferences;

/**
 * Draws a scale bar.
 */
public class ScaleBarOverlay extends View {
	private GoogleMap googleMap;
	/**
	 * Starts at -1 so the first draw after a map is set always triggers recalc.
	 */
	private float lastZoomLevel = -1;

	float dpiX;
	int screenWidth;
	int screenHeight;

	/**
	 * Ground distance across dpiX pixels at the screen centre; stays 0 until recalc runs.
	 */
	float metersPerInch;

	final Paint barBlackPaint, barWhitePaint, textPaint;

	Rect textRect = new Rect();

	/**
	 * Read once here and refreshed only by notifyDistanceUnitChanged; any value other than "km" is
	 * drawn as imperial.
	 */
	String distanceUnit = Preferences.getString("distance_unit", "km");

	public ScaleBarOverlay(Context context, AttributeSet aset) {
		super(context, aset);

		final DisplayMetrics dm = getResources().getDisplayMetrics();

		dpiX = dm.xdpi;
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		barBlackPaint = new Paint();
		barBlackPaint.setColor(Color.BLACK);
		barBlackPaint.setAntiAlias(true);
		barBlackPaint.setStyle(Paint.Style.FILL);

		barWhitePaint = new Paint(barBlackPaint);
		// Half-transparent white used for the outline and the text background.
		barWhitePaint.setColor(ColorUtils.setAlphaComponent(Color.WHITE, 128));

		textPaint = new Paint();
		textPaint.setColor(Color.BLACK);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(12 * dm.density);
	}

	public void setGoogleMap(GoogleMap googleMap) {
		this.googleMap = googleMap;
		
		// Redraw so the bar appears now that a map is available.
		invalidate();
	}

	@Override
	protected void onDraw(final Canvas c) {
		super.onDraw(c);

		if (googleMap == null) return;

		{ // check and recalc zoom level if needed
			float zoomLevel = googleMap.getCameraPosition().zoom;
			// Measurement is redone only when the zoom differs from the last one seen.
			if (zoomLevel != lastZoomLevel) {
				lastZoomLevel = zoomLevel;
				recalc();
			}
		}

		// try to draw the bar in different traditional distances
		// or multiples of those distances

		String scaleText;
		float actualMeters;
		float compensationScale;

		if ("km".equals(distanceUnit)) {
			actualMeters = metersPerInch;

			final float displayedMeters = niceRounding(actualMeters);
			// Ratio of at most 1 used to shorten the bar, e.g. 347 m per inch rounds to 300,
			// giving 0.865, so the bar is drawn 0.865 inch long.
			compensationScale = displayedMeters / actualMeters;

			scaleText = scaleBarMetersText(displayedMeters);
		} else { // imperial
			// Below one mile per inch the label is in feet, otherwise in miles.
			final double imperial_cutoff = 1609.345; // 1 mile
			if (metersPerInch < imperial_cutoff) {
				// compute as feet
				actualMeters = metersPerInch * 3.28084f;

				// Here actualMeters holds feet, and in the next branch miles.
				final float displayedFeet = niceRounding(actualMeters);
				compensationScale = displayedFeet / actualMeters;

				scaleText = scaleBarFeetText(displayedFeet);

			} else {
				// compute as miles
				actualMeters = metersPerInch * 0.000621371f;

				final float displayedMiles = niceRounding(actualMeters);
				compensationScale = displayedMiles / actualMeters;

				scaleText = scaleBarMilesText(displayedMiles);
			}
		}

		// Text bounds are measured first because the vertical lines and the text background are
		// sized from the text height.
		textPaint.getTextBounds(scaleText, 0, scaleText.length(), textRect);

		final float textPadding = textRect.height() / 5f;

		final float d = getResources().getDisplayMetrics().density;

		final float barY = 4 * d; // top of bar
		final float lineThickness = 2 * d; // i.e. thickness of all line segments
		final float whiteThickness = 1 * d; // thickness of white outline segments

		c.save();
		{
			final float barw = dpiX * compensationScale;

			// Moves the origin so the bar's right end sits four line thicknesses from the view's
			// right edge; all following coordinates are relative to the bar's left end.
			c.translate(getWidth() - barw - lineThickness * 4, 0);

			{ // white border before the real drawing
				// top left
				c.drawRect(0 - whiteThickness, barY - whiteThickness, 0 + barw + whiteThickness, barY + lineThickness + whiteThickness, barWhitePaint);

				// top right
				c.drawRect(0 + barw - whiteThickness, barY - whiteThickness, 0 + barw + lineThickness + whiteThickness, barY + textRect.height() + lineThickness + textPadding + whiteThickness, barWhitePaint);

				// vertical left
				c.drawRect(0 - whiteThickness, barY - whiteThickness, 0 + lineThickness + whiteThickness, barY + textRect.height() + lineThickness + textPadding + whiteThickness, barWhitePaint);
			}

			// draw the top line
			c.drawRect(0, barY, 0 + barw, barY + lineThickness, barBlackPaint);

			// draw the right vertical
			c.drawRect(0 + barw, barY, 0 + barw + lineThickness, barY + textRect.height() + lineThickness + textPadding, barBlackPaint);

			// draw the left vertical: drawn after the right vertical so it overlaps it on small ranges

			c.drawRect(0, barY, 0 + lineThickness, barY + textRect.height() + lineThickness + textPadding, barBlackPaint);

			// text background
			c.drawRect(0 + barw / 2f - textRect.width() / 2 - whiteThickness, barY + textRect.height() + textRect.top + lineThickness + textPadding - whiteThickness, 0 + barw / 2f + textRect.width() / 2 + whiteThickness, barY + textRect.height() + textRect.bottom + lineThickness + textPadding + whiteThickness, barWhitePaint);

			//draw text below
			c.drawText(scaleText, 0 + barw / 2f - textRect.width() / 2, barY + textRect.height() + lineThickness + textPadding, textPaint);
		}
		// Undoes the translate for later drawing on this canvas.
		c.restore();
	}

	/**
	 * "Nice" rounding for scale bar.
	 */
	private float niceRounding(float m) {
		// rnd is the power of ten below m, e.g. 347 gives 100 and scale 3, returning 300; for m
		// below 1 the exponent truncates to 0, so the result is 0.
		final float rnd = (float) Math.pow(10, (int) Math.log10(m));
		int scale = (int) (m / rnd);
		// A leading digit of 6 to 9 becomes 5, e.g. 8200 returns 5000.
		if (scale > 5) scale = 5;
		return scale * rnd;
	}

	private void recalc() {
		if (googleMap != null) {
			Projection projection = googleMap.getProjection();

			final float[] distanceBetween = new float[] { 0 };
			// Two points dpiX pixels apart, centred on the display size rather than the view size.
			final LatLng p1 = projection.fromScreenLocation(new Point((int) (screenWidth / 2 - dpiX / 2f), screenHeight / 2));
			final LatLng p2 = projection.fromScreenLocation(new Point((int) (screenWidth / 2 + dpiX / 2f), screenHeight / 2));
			// The distance in meters is written into index 0 of the array.
			Location.distanceBetween(p1.latitude, p1.longitude, p2.latitude, p2.longitude, distanceBetween);
			metersPerInch = distanceBetween[0];
		}
	}

	/**
	 * Formats the displayed meters as scale bar text in m or km.
	 */
	private String scaleBarMetersText(float scaleBarDisplayedMeters) {
		// 10000 and above shows whole km, 1000 up to 10000 shows one decimal (3000 gives "3.0
		// km"), and anything below shows whole meters; Locale.US keeps the decimal point a period.
		if (scaleBarDisplayedMeters >= 10000) {
			return Math.round(scaleBarDisplayedMeters / 1000) + " km";
		} else if (scaleBarDisplayedMeters >= 1000) {
			return String.format(Locale.US, "%.1f km", scaleBarDisplayedMeters / 1000);
		} else {
			return Math.round(scaleBarDisplayedMeters) + " m";
		}
	}

	/**
	 * Formats the displayed feet as scale bar text.
	 */
	private String scaleBarFeetText(float scaleBarDisplayedFeet) {
		return Math.round(scaleBarDisplayedFeet) + " ft";
	}

	private String scaleBarMilesText(float scaleBarDisplayedMiles) {
		return Math.round(scaleBarDisplayedMiles) + " mi";
	}

	/**
	 * Call after the "distance_unit" preference changes so the next draw uses the new unit.
	 */
	public void notifyDistanceUnitChanged() {
		distanceUnit = Preferences.getString("distance_unit", "km");
		invalidate();
	}
}

package telrevo.maps;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import telrevo.maps.ac.MainActivity;
import telrevo.maps.ac.base.LocationData;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app's screens under Robolectric as a fresh process would, and acts as a user on them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	@Before
	public void newProcess() throws Exception {
		restart();
	}

	/** Drops what LocationData keeps for the life of a process, so the next screen reads the preferences again. */
	static void restart() throws Exception {
		Field stars = LocationData.class.getDeclaredField("star_id");
		stars.setAccessible(true);
		stars.set(null, null);
		Field language = LocationData.class.getDeclaredField("language");
		language.setAccessible(true);
		language.set(null, -2);
	}

	static void idle() {
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** Draws the screen frame by frame for a second, as a device does, so that view animations run to their end. */
	static void settle(Activity activity) {
		View root = activity.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 60; i++) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
			root.draw(canvas);
		}
	}

	static MainActivity startMain(Intent intent) {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	static MainActivity startMain() {
		return startMain(new Intent(Intent.ACTION_MAIN));
	}

	static List<String> titles(GoogleMap map) {
		List<String> titles = new ArrayList<>();
		for (Marker m : map.getMarkers()) titles.add(m.getTitle());
		return titles;
	}

	static Marker marker(GoogleMap map, String title) {
		for (Marker m : map.getMarkers()) if (m.getTitle().equals(title)) return m;
		return null;
	}

	/** A finger's tap on the map's view, at the marker's point. */
	static void tap(View mapView, GoogleMap map, Marker marker) {
		Point p = map.getProjection().toScreenLocation(marker.getPosition());
		long t = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
		idle();
	}

	static MaterialDialog latestDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof MaterialDialog ? (MaterialDialog) d : null;
	}

	/** Taps item i of the list of the dialog on screen. */
	static void pick(MaterialDialog dialog, int i) {
		RecyclerView list = dialog.getRecyclerView();
		list.measure(0, 0);
		list.layout(0, 0, 1000, 1000);
		list.findViewHolderForAdapterPosition(i).itemView.performClick();
		idle();
	}
}

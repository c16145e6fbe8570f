/*
 * Starts either the main map screen or the map dialog screen under Robolectric, with intent extras
 * built from system properties, and prints what the screen visibly shows: tabs and texts, or the
 * title, drawer state and card, then every map marker. Finally it draws the window's decor view
 * into a bitmap and writes it as a PNG. The map helper gets the screen's map by posting the async
 * request and running the main looper until the callback has stored it.
 */
package telrevo.maps;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

import telrevo.maps.ac.MainActivity;
import telrevo.maps.ac.MapsDialogActivity;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Starts a screen as its host does and prints what it shows; saves a PNG under target/. Run by name:
 * mvn -q test -Dtest=Start -Dscreen=main [-Dbk_cur=N | -Dari=N -Did_cur=N [-Dlanguage=N] | -Did_set=1,2 [-Dset_id_cur=N]]
 * mvn -q test -Dtest=Start -Dscreen=dialog -Dari=N [-Dlocale=in]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		// Any value other than "dialog", or no value, starts the main screen.
		boolean dialog = "dialog".equals(System.getProperty("screen", "main"));
		Intent intent = new Intent(Intent.ACTION_MAIN);
		for (String key : new String[] { "ari", "id_cur", "language", "bk_cur", "set_id_cur" }) {
			// Each listed property must be an integer; a non-numeric value throws
			// NumberFormatException before any screen starts.
			if (System.getProperty(key) != null) intent.putExtra(key, Integer.parseInt(System.getProperty(key)));
		}
		if (System.getProperty("id_set") != null) {
			String[] ids = System.getProperty("id_set").split(",");
			int[] set = new int[ids.length];
			// Trimming lets "1, 2" become {1, 2}; an empty item such as in "1,,2" fails to parse.
			for (int i = 0; i < ids.length; i++) set[i] = Integer.parseInt(ids[i].trim());
			intent.putExtra("id_set", set);
		}
		if (System.getProperty("locale") != null) intent.putExtra("locale", System.getProperty("locale"));
		Class<? extends Activity> screen = dialog ? MapsDialogActivity.class : MainActivity.class;
		AppCompatActivity activity;
		try {
			activity = (AppCompatActivity) Robolectric.buildActivity(screen, intent).setup().get();
			// Runs main-looper work posted during startup, including delayed posts within two
			// seconds of simulated time, so the map callback and layout have happened before the
			// screen is read.
			shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		} catch (RuntimeException e) {
			throw new AssertionError(screen.getSimpleName() + " did not start: " + e, e);
		}
		// A screen that finishes itself during startup has nothing to read or draw, so the test
		// ends here without failing.
		if (activity.isFinishing()) {
			System.out.println(screen.getSimpleName() + " finished without showing anything.");
			return;
		}
		View root;
		if (dialog) {
			// The dialog screen shows its content in a dialog, so its window, not the activity's,
			// is read and drawn.
			Dialog d = ShadowDialog.getLatestDialog();
			root = d.getWindow().getDecorView();
			TabLayout tabs = d.findViewById(R.id.tabs);
			for (int i = 0; i < tabs.getTabCount(); i++) {
				System.out.println("Tab " + i + ": " + tabs.getTabAt(i).getText() + (tabs.getTabAt(i).isSelected() ? " (selected)" : ""));
			}
			printText(d.findViewById(R.id.loc_unknown), "Unknown location text");
			printText(d.findViewById(R.id.tRemarks), "Remarks");
		} else {
			root = activity.getWindow().getDecorView();
			System.out.println("Title: " + activity.getSupportActionBar().getTitle());
			System.out.println("Drawer open: " + ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
			if (activity.findViewById(R.id.location_card).getVisibility() == View.VISIBLE) {
				printText(activity.findViewById(R.id.location), "Card");
				printText(activity.findViewById(R.id.verses), "Verses");
			}
		}
		// Markers are read from the map in place of a renderer; each icon is named by its drawable
		// resource entry.
		for (Marker m : map(activity).getMarkers()) {
			System.out.println("Marker " + m.getTitle() + " at " + m.getPosition().latitude + ", " + m.getPosition().longitude
					+ ", icon " + activity.getResources().getResourceEntryName(m.getIcon().resourceId));
		}
		// The bitmap takes the decor view's laid-out size; a zero width or height makes
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target directory must already exist, as it does after a Maven build.
		String file = "target/" + (dialog ? "dialog" : "main") + ".png";
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to " + file);
	}

	private static void printText(TextView view, String label) {
		// Hidden views print nothing.
		if (view.getVisibility() == View.VISIBLE) System.out.println(label + ": " + view.getText());
	}

	/** The map that the activity's map fragment hands out. */
	static GoogleMap map(FragmentActivity activity) {
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
		// getMapAsync only posts the callback, so without this idle map[0] would still be null
		// when returned.
		shadowOf(getMainLooper()).idle();
		return map[0];
	}
}

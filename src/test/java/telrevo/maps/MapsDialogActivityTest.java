/*
 * Opens MapsDialogActivity with a verse reference (ari) and a locale, and checks the dialog it
 * shows. The dialog has one tab per place the verse names, and a map with those places and the
 * starred ones. The selected place's remarks and star button are shown too. The tests also check
 * the intent that opens the full map. Other cases: the screen finishes at once without an ari, and
 * it closes when the dialog is dismissed.
 */
package telrevo.maps;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import telrevo.maps.ac.MainActivity;
import telrevo.maps.ac.MapsDialogActivity;
import yuku.afw.storage.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MapsDialogActivityTest extends AppTest {
	/** Genesis 13:10: Eden (no coordinates), Sodom, Gomorrah, Zoar. */
	static final int GEN_13_10 = 13 << 8 | 10;

	static MapsDialogActivity startDialog(Intent intent) {
		MapsDialogActivity a = Robolectric.buildActivity(MapsDialogActivity.class, intent).setup().get();
		idle();
		return a;
	}

	/**
	 * Locale "en" gives English names and "in" gives Indonesian ones.
	 */
	static MapsDialogActivity startDialog(int ari, String locale) {
		return startDialog(new Intent().putExtra("ari", ari).putExtra("locale", locale));
	}

	static TabLayout tabs(Dialog d) {
		return d.findViewById(R.id.tabs);
	}

	static void selectTab(Dialog d, int i) {
		tabs(d).getTabAt(i).select();
		idle();
	}

	@Test
	public void theDialogShowsTheVersesPlaces() {
		MapsDialogActivity a = startDialog(GEN_13_10, "en");
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		// One tab per place in verse order, Eden first. Eden has no coordinates, so its "unknown"
		// note shows and its star button is hidden.
		assertEquals(4, tabs(d).getTabCount());
		assertEquals("Eden", tabs(d).getTabAt(0).getText());
		assertTrue(tabs(d).getTabAt(0).isSelected());
		assertEquals(View.VISIBLE, d.findViewById(R.id.loc_unknown).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.star).getVisibility());
		GoogleMap map = Start.map(a);
		// Markers for the three places that have coordinates (ids 6, 7 and 8), plus one marker
		// titled "star" for each starred place. On a fresh install only Jerusalem is starred.
		assertEquals(Arrays.asList("6", "7", "8", "star"), titles(map));
		// Fitted to Sodom, Gomorrah and Zoar once the dialog has settled.
		assertEquals(31.04, map.getCameraPosition().target.latitude, 0.05);

		// Matthew 2:1, in Indonesian.
		startDialog(39 << 16 | 2 << 8 | 1, "in");
		d = ShadowDialog.getLatestDialog();
		assertEquals("Yerusalem", tabs(d).getTabAt(0).getText());
		assertEquals("Betlehem", tabs(d).getTabAt(1).getText());

		// Isaiah 51:3: Jerusalem, then Eden; the unknown place leaves the camera on Jerusalem.
		map = Start.map(startDialog(22 << 16 | 51 << 8 | 3, "en"));
		assertEquals(35.2354, map.getCameraPosition().target.longitude, 1e-3);
		// A single known place gets a fixed zoom of 5.5.
		assertEquals(5.5, map.getCameraPosition().zoom, 1e-3);

		// Genesis 1:1 names no place: the dialog still opens, with no tabs.
		startDialog(1 << 8 | 1, "en");
		d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(0, tabs(d).getTabCount());
	}

	@Test
	public void aTabOrAMarkerPicksThePlace() {
		MapsDialogActivity a = startDialog(GEN_13_10, "en");
		Dialog d = ShadowDialog.getLatestDialog();
		GoogleMap map = Start.map(a);
		selectTab(d, 1);
		// Tab 1 is Sodom (id 6); picking it centres the camera on it.
		assertEquals(31.07, map.getCameraPosition().target.latitude, 1e-4);
		assertEquals("(location unsure)", ((TextView) d.findViewById(R.id.tRemarks)).getText().toString());
		assertEquals(View.GONE, d.findViewById(R.id.loc_unknown).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(R.id.star).getVisibility());
		// The selected place gets the blank current icon, and the other places get the
		// other-location icon.
		assertEquals(R.drawable.current_blank, marker(map, "6").getIcon().resourceId);
		assertEquals(R.drawable.ic_other_location, marker(map, "7").getIcon().resourceId);
		// Tapping the marker of place 8 selects its tab, index 3.
		tap(a.getSupportFragmentManager().findFragmentById(R.id.map).getView(), map, marker(map, "8"));
		assertTrue(tabs(d).getTabAt(3).isSelected());
		assertEquals("(approx.)", ((TextView) d.findViewById(R.id.tRemarks)).getText().toString());
	}

	@Test
	public void theStarButtonAddsAndRemovesAStar() {
		MapsDialogActivity a = startDialog(GEN_13_10, "en");
		Dialog d = ShadowDialog.getLatestDialog();
		GoogleMap map = Start.map(a);
		selectTab(d, 1);
		View star = d.findViewById(R.id.star);
		star.performClick();
		assertTrue(((Checkable) star).isChecked());
		// Starring place 6 adds a second "star" marker and saves [0,6].
		assertEquals(Arrays.asList("6", "7", "8", "star", "star"), titles(map));
		assertEquals("[0,6]", Preferences.getString("star").replace(" ", ""));
		star.performClick();
		assertEquals(Arrays.asList("6", "7", "8", "star"), titles(map));
		assertEquals("[0]", Preferences.getString("star"));
	}

	@Test
	public void openMapStartsTheMapAtThatPlace() {
		MapsDialogActivity a = startDialog(GEN_13_10, "in");
		Dialog d = ShadowDialog.getLatestDialog();
		// Tab 2 is place 7.
		selectTab(d, 2);
		d.findViewById(R.id.open_map).performClick();
		Intent map = shadowOf(a).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(GEN_13_10, map.getIntExtra("ari", 0));
		assertEquals(7, map.getIntExtra("id_cur", 0));
		// The "in" locale is passed on as language 1.
		assertEquals(1, map.getIntExtra("language", 0));
		assertTrue(a.isFinishing());
	}

	@Test
	public void withoutAriTheScreenClosesAtOnce() {
		MapsDialogActivity a = startDialog(new Intent());
		assertTrue(a.isFinishing());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void dismissingTheDialogClosesTheScreen() {
		MapsDialogActivity a = startDialog(GEN_13_10, "en");
		ShadowDialog.getLatestDialog().dismiss();
		idle();
		assertTrue(a.isFinishing());
	}
}

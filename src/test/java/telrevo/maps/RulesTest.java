/*
 * Checks these rules directly on LocationData, Location, SearchThread, MainActivity.updateResults
 * and ScaleBarOverlay, without going through their screens. startMain runs first, even where its
 * activity is unused, so the app is running before these classes are used. data() builds a fresh
 * LocationData and loads it. Stars and history are checked both through their return values and
 * through the preferences they are saved in. restart drops the cached values so that later reads
 * come from those preferences.
 */
package telrevo.maps;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import telrevo.maps.ac.MainActivity;
import telrevo.maps.ac.base.Location;
import telrevo.maps.ac.base.LocationData;
import telrevo.maps.ac.base.SearchThread;
import telrevo.maps.widget.ScaleBarOverlay;
import yuku.afw.storage.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules behind both screens: place data, stars, remarks, search, search history and the scale bar. */
public class RulesTest extends AppTest {
	static LocationData data(MainActivity a) {
		LocationData ld = new LocationData(a);
		ld.loadData();
		return ld;
	}

	static Location place(String comment, String secondary, float latitude) {
		// A place with English name "Place" and Indonesian name "Tempat", the same secondary name
		// in both languages, longitude 35 and one verse, Genesis 1:1. Only the comment flags, the
		// secondary name and the latitude vary.
		return new Location(new String[] { "Place", "Tempat" }, new String[] { secondary, secondary }, latitude, 35, comment, new int[] { 1 << 8 | 1 }, 99);
	}

	@Test
	public void placeDataReadsBooksVersesAndNames() {
		LocationData ld = data(startMain());
		assertEquals(37, ld.getIDs());
		assertEquals(0, ld.getLocFromName("Jerusalem").getId());
		// Genesis's places by their first verse in Genesis; Leviticus has none.
		assertEquals(Arrays.asList(5, 32, 29, 2, 3, 4, 9, 6, 7, 8, 10, 23, 11, 1), ld.getBook(0));
		assertNull(ld.getBook_Guide()[2]);
		// Genesis 13:10 names Eden, Sodom, Gomorrah and Zoar; a verse that names no place gives an
		// empty list.
		assertEquals(Arrays.asList(5, 6, 7, 8), ld.getFromAri(13 << 8 | 10));
		assertEquals(Collections.emptyList(), ld.getFromAri(13 << 8 | 11));
		assertTrue(Arrays.equals(new int[] { 10, 12, 18 }, ld.getList(13 << 8 | 1)));
		// Language 1 switches the names to Indonesian, and lookups by name then take the
		// Indonesian names.
		ld.switchLanguage(1);
		assertEquals("Yerusalem", ld.getPlaces().get(0));
		assertEquals(14, ld.getLocFromName("Golgota").getId());
	}

	@Test
	public void starsStartWithJerusalemAndAreSaved() throws Exception {
		LocationData ld = data(startMain());
		assertEquals(new HashSet<>(Arrays.asList(0)), ld.getStars());
		// addStar and removeStar return true only when the set changed, so a repeated call returns
		// false.
		assertTrue(ld.addStar(9));
		assertFalse(ld.addStar(9));
		assertTrue(ld.removeStar(0));
		assertFalse(ld.removeStar(0));
		restart();
		// After a restart, only the saved set {9} is read back.
		assertEquals(new HashSet<>(Arrays.asList(9)), data(startMain()).getStars());
	}

	@Test
	public void remarksFollowTheFlagsInTheirOrder() {
		startMain();
		assertEquals("Place", place("", null, 31).getFullName(0).toString());
		// These cases pin the reading of the flags. '<' means inside and '>' means surrounding.
		// '~' adds "approx." whether it comes before or after them. A null comment with a
		// secondary name gives "based on".
		assertEquals("Place (inside Root)", place("<", "Root", 31).getFullName(0).toString());
		assertEquals("Place (approx., inside Root)", place("~<", "Root", 31).getFullName(0).toString());
		assertEquals("Place (surrounding Root)", place(">", "Root", 31).getFullName(0).toString());
		assertEquals("Place (approx., surrounding Root)", place(">~", "Root", 31).getFullName(0).toString());
		assertEquals("Place (based on Root)", place(null, "Root", 31).getFullName(0).toString());
		// In "~x<", the '<' after another character is ignored, so the name falls back to "based
		// on".
		assertEquals("Place (approx., based on Root)", place("~x<", "Root", 31).getFullName(0).toString());
		assertEquals("Place (location unsure)", place(">~?", null, 31).getFullName(0).toString());
		assertEquals("Place (approx.)", place(">~", null, 31).getFullName(0).toString());
		// Without a secondary name, '?' gives "location unsure", '~' gives "approx." and a lone
		// '>' gives "area around this point".
		assertEquals("Place (area around this point)", place(">", null, 31).getFullName(0).toString());
		// Latitude 0 gives "unknown location", whatever the flags or the secondary name.
		assertEquals("Place (unknown location)", place("~", "Root", 0).getFullName(0).toString());
		assertEquals("(unknown location)", place("?", null, 0).appendRemarks(null, 0).toString());
	}

	@Test
	public void searchedNamesAreBoldedOrFallBackToTheOtherLanguage() {
		startMain();
		Location jerusalem = new Location(new String[] { "Jerusalem", "Yerusalem" }, new String[2], 31, 35, null, new int[] { 1 }, 0);
		SpannableStringBuilder found = jerusalem.searchPlace("e", 0);
		TreeSet<Integer> bold = new TreeSet<>();
		for (StyleSpan s : found.getSpans(0, found.length(), StyleSpan.class)) {
			if (s.getStyle() == Typeface.BOLD) bold.add(found.getSpanStart(s));
		}
		// In "Jerusalem", the letter e sits at offsets 1 and 7, and both are bolded.
		assertEquals("[1, 7]", bold.toString());
		// Every term must match: "jer" and "sal" both do.
		assertEquals("Jerusalem", jerusalem.searchPlace("jer sal", 0).toString());
		// One term that does not match empties the result.
		assertEquals("", jerusalem.searchPlace("jer xyz?", 0).toString());
		// A match found only in the other language's name is shown in brackets after the name.
		assertEquals("Jerusalem (Yerusalem)", jerusalem.searchPlace("yer", 0).toString());
		assertEquals("Yerusalem (Jerusalem)", jerusalem.searchPlace("jer", 1).toString());
	}

	@Test
	public void referencesAreCappedAndVersesKeptToTheBook() {
		LocationData ld = data(startMain());
		Location jerusalem = ld.getLocFromId(0);
		String refs = jerusalem.toString();
		// Counting ':' shows that toString lists 26 verse references.
		assertEquals(26, refs.split(":").length - 1);
		assertTrue(refs.startsWith("JOS 10:1, 10:3, 10:5, 10:23, 12:10, 15:8, 15:63, 18:28, JDG 1:7"));
		assertEquals("MAT 2:1, 2:3, 16:21", jerusalem.getSpecificVerses(39, null).toString());
		// Book index 0, Genesis, has no verse for Jerusalem, so the text is empty.
		assertEquals("", jerusalem.getSpecificVerses(0, null).toString());
		String all = jerusalem.getSpecificVerses(-1, null).toString();
		assertTrue(all.startsWith("JOS 10:1, 10:3") && all.endsWith("GAL 1:17, REV 21:2, 21:10"));
		// Index 66 lies past the last book index, 65, and gives the same list as -1, every book.
		assertEquals(all, jerusalem.getSpecificVerses(66, null).toString());
	}

	@Test
	public void searchNeedsEveryTermAndACancelledSearchReportsNothing() {
		MainActivity a = startMain();
		LocationData ld = data(a);
		ListView results = a.findViewById(R.id.search_results);
		// run() is called on the test thread instead of start(), so the results are posted to the
		// main looper and idle() delivers them. Letter case and the doubled space do not stop
		// "BETH  el" from matching only Bethel (id 9).
		new SearchThread(a, "BETH  el", ld.getIDs(), ld).run();
		idle();
		assertEquals(1, results.getAdapter().getCount());
		assertEquals(9, results.getAdapter().getItemId(0));
		new SearchThread(a, "beth zzz", ld.getIDs(), ld).run();
		idle();
		// A search with no match gives the "No results" row, whose id is -1.
		assertEquals(-1, results.getAdapter().getItemId(0));
		Object before = results.getAdapter();
		SearchThread cancelled = new SearchThread(a, "beth", ld.getIDs(), ld);
		// Cancelled before it runs, the search posts nothing, so the adapter stays the same
		// object.
		cancelled.cancel();
		cancelled.run();
		idle();
		assertTrue(before == results.getAdapter());
	}

	@Test
	public void historyKeepsTheNewestTwentyWithoutRepeats() {
		MainActivity a = startMain();
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < 22; i++) ids.add(i);
		a.updateResults(ids, "");
		ListView results = a.findViewById(R.id.search_results);
		for (int i = 0; i < 22; i++) MainActivityTest.click(results, i);
		// After 22 clicks the history holds 21 down to 2, its newest 20 entries. Clicking 10 again
		// moves it to the front instead of listing it twice: [10,21,…,11,9,…,2].
		MainActivityTest.click(results, 10);
		List<Integer> expected = new ArrayList<>(Arrays.asList(10));
		for (int i = 21; i > 1; i--) if (i != 10) expected.add(i);
		assertEquals(expected.toString().replace(" ", ""), Preferences.getString("history"));
	}

	@Test
	public void theScaleBarLabelRoundsInKilometresOrMiles() {
		MainActivity a = startMain();
		GoogleMap map = Start.map(a);
		LatLng jerusalem = new LatLng(31.7784, 35.2354);
		String[] km = new String[4], mi = new String[4];
		float[] zooms = { 16, 13, 10, 5 };
		for (int i = 0; i < zooms.length; i++) {
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(jerusalem, zooms[i]));
			km[i] = MainActivityTest.scaleLabel(a);
		}
		Preferences.setString("distance_unit", "mi");
		((ScaleBarOverlay) a.findViewById(R.id.scaleBar)).notifyDistanceUnitChanged();
		for (int i = 0; i < zooms.length; i++) {
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(jerusalem, zooms[i]));
			mi[i] = MainActivityTest.scaleLabel(a);
		}
		// Zooms 16, 13, 10 and 5 round to these labels.
		assertEquals("[300 m, 2.0 km, 20 km, 500 km]", Arrays.toString(km));
		assertEquals("[1000 ft, 1 mi, 10 mi, 400 mi]", Arrays.toString(mi));
	}
}

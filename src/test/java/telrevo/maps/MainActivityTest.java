/*
 * Drives MainActivity under Robolectric as a user would and checks what a user would see. It picks
 * books from the navigation drawer, taps map markers, types searches and opens toolbar menus. It
 * then checks the toolbar title, the location card, the map's markers, the saved preferences and
 * the started intents. Each test starts from the state AppTest's restart leaves. Some tests call
 * restart midway to check what survives a new process through the preferences. Every helper that
 * acts runs the main looper afterwards, so work the activity posted is done before the next
 * assertion.
 */
package telrevo.maps;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import telrevo.maps.ac.MainActivity;
import yuku.afw.storage.Preferences;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {
	static String title(MainActivity a) {
		return a.getSupportActionBar().getTitle().toString();
	}

	static DrawerLayout drawer(MainActivity a) {
		return a.findViewById(R.id.drawer_layout);
	}

	/**
	 * Fires the drawer's menu item directly, as a tap on it would, whether or not the drawer is
	 * open.
	 */
	static void pickBook(MainActivity a, int id) {
		((android.support.design.widget.NavigationView) a.findViewById(R.id.navigation)).getMenu().performIdentifierAction(id, 0);
		idle();
	}

	static Menu toolbarMenu(MainActivity a) {
		return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
	}

	static void menu(MainActivity a, int id) {
		toolbarMenu(a).performIdentifierAction(id, 0);
		idle();
	}

	/**
	 * Returns null when the card is hidden, so a test can tell that no place is shown apart from a
	 * place with an empty name.
	 */
	static String card(MainActivity a) {
		return a.findViewById(R.id.location_card).getVisibility() == View.VISIBLE ? text(a, R.id.location) : null;
	}

	static String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Marker titles are place ids written as strings, apart from the special "current loc" and
	 * "star" markers.
	 */
	static void tapPlace(MainActivity a, String id) {
		GoogleMap map = Start.map(a);
		// Zoomed in as a user would, so that no nearby marker lies over it.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(marker(map, id).getPosition(), 9));
		// Looks the marker up again after the camera move, then taps at the screen point the
		// projection gives for it.
		tap(a.getSupportFragmentManager().findFragmentById(R.id.map).getView(), map, marker(map, id));
	}

	/** Types the text into the toolbar's search and waits for the search thread's results. */
	static ListView search(MainActivity a, String text) throws InterruptedException {
		ListView results = a.findViewById(R.id.search_results);
		// Results arrive as a new adapter, so a changed adapter reference is the sign that the
		// search thread has finished.
		Object before = results.getAdapter();
		((SearchView) toolbarMenu(a).findItem(R.id.search).getActionView()).setQuery(text, false);
		// Polls at most 500 times, 10 ms apart, for about five seconds in all. Each round runs the
		// main looper so that results posted from the search thread get delivered. If none arrive,
		// the old list is returned unchanged.
		for (int i = 0; i < 500 && results.getAdapter() == before; i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		return results;
	}

	static CharSequence row(ListView results, int i) {
		// Builds the row from the adapter instead of reading the list's children, so no layout
		// pass is needed.
		return ((TextView) results.getAdapter().getView(i, null, results)).getText();
	}

	static void click(ListView results, int i) {
		// Passes the adapter's item id, which for search rows is the place id, and -1 for the "No
		// results" row.
		results.performItemClick(results.getAdapter().getView(i, null, results), i, results.getAdapter().getItemId(i));
		idle();
	}

	/** The label that the scale bar draws. */
	static String scaleLabel(MainActivity a) {
		// The canvas keeps the last string it is asked to draw and paints nothing. The one-element
		// array lets the anonymous subclass hand that string back.
		String[] label = new String[1];
		View bar = a.findViewById(R.id.scaleBar);
		bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				label[0] = text;
			}
		});
		return label[0];
	}

	@Test
	public void startShowsTheFirstBooksPlaces() {
		MainActivity a = startMain();
		GoogleMap map = Start.map(a);
		assertEquals("Genesis", title(a));
		// A fresh start opens the drawer so that a book can be picked.
		assertTrue(drawer(a).isDrawerOpen(Gravity.START));
		// The fresh install's star (Jerusalem), then Genesis's places with coordinates by first mention; Eden has none.
		assertEquals(Arrays.asList("0", "32", "29", "2", "3", "4", "9", "6", "7", "8", "10", "23", "11", "1"), titles(map));
		CameraPosition camera = map.getCameraPosition();
		// The camera must be centred within latitude 31 to 36.9 and longitude 35 to 46.1, and
		// zoomed past level 3.
		assertTrue(camera.target.latitude > 31 && camera.target.latitude < 36.9 && camera.target.longitude > 35 && camera.target.longitude < 46.1);
		assertTrue(camera.zoom > 3);
	}

	@Test
	public void aPickedBookIsShownAndReopenedAfterARestart() throws Exception {
		MainActivity a = startMain();
		pickBook(a, R.id.bk40);
		// Lets the drawer's closing animation finish; before that, isDrawerOpen would still report
		// it open.
		settle(a);
		assertEquals("Matthew", title(a));
		assertFalse(drawer(a).isDrawerOpen(Gravity.START));
		assertEquals(Arrays.asList("0", "1", "19", "20", "17", "18", "6", "7", "16", "22", "15", "14"), titles(Start.map(a)));
		pickBook(a, R.id.bk03);
		assertEquals("Leviticus", title(a));
		// Leviticus names no place with a marker, so only the star on Jerusalem is left.
		assertEquals(Arrays.asList("0"), titles(Start.map(a)));
		// bk_cur keeps the zero-based book index: Leviticus, the third book, is saved as 2.
		assertEquals(2, Preferences.getInt("bk_cur", -1));
		// Drops the cached data, so the reopened screen takes the book from bk_cur.
		restart();
		assertEquals("Leviticus", title(startMain()));
	}

	@Test
	public void starredShowsAStarPerStarredPlace() {
		MainActivity a = startMain();
		pickBook(a, R.id.starred);
		GoogleMap map = Start.map(a);
		assertEquals("Starred", title(a));
		// Only Jerusalem (id 0), starred on a fresh install, is on the map.
		assertEquals(Arrays.asList("0"), titles(map));
		assertEquals(R.drawable.ic_star_on_map, marker(map, "0").getIcon().resourceId);
	}

	@Test
	public void tappingAMarkerShowsItsCard() {
		MainActivity a = startMain();
		tapPlace(a, "9");
		assertEquals("Bethel (approx.)", card(a));
		assertEquals("GEN 12:8, 28:19, 35:1", text(a, R.id.verses));
		GoogleMap map = Start.map(a);
		// Tapping a marker centres the camera on that place.
		assertEquals(31.9305, map.getCameraPosition().target.latitude, 1e-4);
		// The picked place gets an extra marker titled "current loc".
		assertEquals(R.drawable.current_blank, marker(map, "current loc").getIcon().resourceId);
	}

	@Test
	public void previousAndNextWrapAround() {
		MainActivity a = startMain();
		tapPlace(a, "1");
		assertEquals("Bethlehem", card(a));
		// In Genesis's order, Bethlehem (id 1) comes last, so Next wraps around to the first
		// place, Eden.
		a.findViewById(R.id.next).performClick();
		assertEquals("Eden (unknown location)", card(a));
		// Eden has no coordinates, so it cannot be starred.
		assertEquals(View.GONE, a.findViewById(R.id.star).getVisibility());
		a.findViewById(R.id.prev).performClick();
		assertEquals("Bethlehem", card(a));
	}

	@Test
	public void theCardsStarIsSavedAndUndone() throws Exception {
		MainActivity a = startMain();
		tapPlace(a, "9");
		a.findViewById(R.id.star).performClick();
		assertEquals(R.drawable.ic_star_on_map, marker(Start.map(a), "9").getIcon().resourceId);
		// The stars are saved as a list under "star". Spaces are removed so the check does not
		// depend on how the list is formatted.
		assertEquals("[0,9]", Preferences.getString("star").replace(" ", ""));
		restart();
		a = startMain();
		assertEquals(R.drawable.ic_star_on_map, marker(Start.map(a), "9").getIcon().resourceId);
		tapPlace(a, "9");
		assertTrue(((android.widget.Checkable) a.findViewById(R.id.star)).isChecked());
		a.findViewById(R.id.star).performClick();
		// An unstarred place returns to the plain location icon.
		assertEquals(R.drawable.ic_location_marker, marker(Start.map(a), "9").getIcon().resourceId);
		assertEquals("[0]", Preferences.getString("star"));
	}

	@Test
	public void searchListsMatchesAndShowsThePickedOne() throws Exception {
		MainActivity a = startMain();
		menu(a, R.id.search);
		ListView results = search(a, "beth");
		// "beth" matches three places.
		assertEquals(3, results.getAdapter().getCount());
		Spanned first = (Spanned) row(results, 0);
		assertTrue(first.toString().startsWith("Bethlehem\nGEN 35:19"));
		// The matched prefix "Beth" is bolded, from 0 to 4.
		StyleSpan bold = first.getSpans(0, 4, StyleSpan.class)[0];
		assertEquals(Typeface.BOLD, bold.getStyle());
		assertEquals(4, first.getSpanEnd(bold));
		// "yerus" matches only the Indonesian name, so the row shows the English name with the
		// matching one in brackets.
		assertTrue(row(search(a, "yerus"), 0).toString().startsWith("Jerusalem (Yerusalem)\n"));
		results = search(a, "zzz");
		assertEquals("No results", row(results, 0).toString());
		// Picking the "No results" row leaves the shown book as it was.
		click(results, 0);
		assertEquals("Genesis", title(a));
		results = search(a, "beth");
		click(results, 1);
		assertEquals("Search results", title(a));
		assertEquals("Bethel (approx.)", card(a));
		// The map then shows every result, together with the star and the current marker.
		assertTrue(titles(Start.map(a)).containsAll(Arrays.asList("1", "9", "22", "0", "current loc")));
		// Picking a result records its id in the search history.
		assertEquals("[9]", Preferences.getString("history"));
	}

	@Test
	public void anEmptySearchListsTheHistoryAfterARestart() throws Exception {
		Preferences.setString("history", "[22,1]");
		MainActivity a = startMain();
		menu(a, R.id.search);
		ListView results = a.findViewById(R.id.search_results);
		// With an empty query, the history rows are listed in their saved order: 22, then 1.
		assertEquals(View.VISIBLE, results.getVisibility());
		assertTrue(row(results, 0).toString().startsWith("Bethany"));
		assertTrue(row(results, 1).toString().startsWith("Bethlehem"));
	}

	@Test
	public void aVerseLinkOpensTheBibleAppOrItsStorePage() {
		MainActivity a = startMain();
		tapPlace(a, "9");
		TextView verses = a.findViewById(R.id.verses);
		ClickableSpan link = ((Spanned) verses.getText()).getSpans(0, 1, ClickableSpan.class)[0];
		link.onClick(verses);
		MaterialDialog apps = latestDialog();
		assertEquals(2, apps.getItems().size());
		// Choice 0 opens the store page of the Bible app.
		pick(apps, 0);
		assertTrue(shadowOf(a).getNextStartedActivity().getData().toString().startsWith("market://details?id=yuku.alkitab&"));
		// With activity checking on, an intent that nothing resolves fails; choice 1 then reports
		// that the store is missing.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		link.onClick(verses);
		pick(latestDialog(), 1);
		assertEquals("Google Play Store is not installed.", latestDialog().getContentView().getText().toString());

		ResolveInfo bible = new ResolveInfo();
		bible.activityInfo = new ActivityInfo();
		bible.activityInfo.packageName = "yuku.alkitab";
		bible.activityInfo.name = "VersesDialogActivity";
		// Once an activity answers the verses action, the link starts it directly, with no dialog.
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent("yuku.alkitab.action.SHOW_VERSES_DIALOG"), bible);
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		link.onClick(verses);
		Intent shown = shadowOf(a).getNextStartedActivity();
		assertEquals("yuku.alkitab.action.SHOW_VERSES_DIALOG", shown.getAction());
		// The target is "a:" followed by the verse number: Genesis 12:8 is 12 << 8 | 8 = 3080.
		assertEquals("a:" + (12 << 8 | 8), shown.getStringExtra("target"));
	}

	@Test
	public void theLanguageSwitchesAndSurvivesARotation() {
		// Keeps the controller so that a configuration change can be applied to this activity.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		MainActivity a = c.get();
		idle();
		tapPlace(a, "9");
		menu(a, R.id.language);
		pick(latestDialog(), 1);
		assertEquals("Kejadian", title(a));
		assertEquals("Betel (kira-kira)", card(a));
		Configuration rotated = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The system locale is set to English, yet the app's own language choice is what the
		// titles follow.
		rotated.setLocale(java.util.Locale.ENGLISH);
		c.configurationChange(rotated);
		// The same instance afterwards shows the activity was not recreated for this change.
		assertEquals(a, c.get());
		assertEquals("Kejadian", title(a));
		// The drawer's menu groups are translated as well.
		assertEquals("Perjanjian Lama", ((android.support.design.widget.NavigationView) a.findViewById(R.id.navigation)).getMenu().getItem(1).getTitle());
		menu(a, R.id.language);
		pick(latestDialog(), 0);
		assertEquals("Genesis", title(a));
		assertEquals("Bethel (approx.)", card(a));
	}

	@Test
	public void theDistanceUnitChangesTheScaleBar() {
		MainActivity a = startMain();
		assertTrue(scaleLabel(a).endsWith(" km"));
		menu(a, R.id.distanceUnit);
		pick(latestDialog(), 1);
		// Choice 1 saves "mi" under distance_unit.
		assertEquals("mi", Preferences.getString("distance_unit"));
		assertTrue(scaleLabel(a).endsWith(" mi"));
	}

	@Test
	public void theScaleBarFollowsTheZoom() {
		MainActivity a = startMain();
		GoogleMap map = Start.map(a);
		String far = scaleLabel(a);
		// Four zoom levels closer, so each pixel spans less ground, and the label should show a
		// shorter distance or switch to metres.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, map.getCameraPosition().zoom + 4));
		String near = scaleLabel(a);
		assertNotEquals(far, near);
		assertTrue(Integer.parseInt(near.split(" ")[0]) < Integer.parseInt(far.split(" ")[0]) || near.endsWith(" m"));
	}

	@Test
	public void aboutShowsTheVersion() {
		MainActivity a = startMain();
		menu(a, R.id.about);
		String about = latestDialog().getContentView().getText().toString();
		assertTrue(about, about.startsWith("Version 1.0 (code 1)\nCommit "));
		assertFalse(about.endsWith("^3"));
	}

	@Test
	public void feedbackOpensTheFeedbackScreen() {
		MainActivity a = startMain();
		menu(a, R.id.feedback);
		Intent feedback = shadowOf(a).getNextStartedActivity();
		// Feedback is handled by the wizardpager activity.
		assertEquals(com.example.android.wizardpager.MainActivity.class.getName(), feedback.getComponent().getClassName());
		View screen = Robolectric.buildActivity(com.example.android.wizardpager.MainActivity.class, feedback).setup().get().findViewById(android.R.id.content);
		assertEquals("Feedback", ((TextView) ((android.view.ViewGroup) screen).getChildAt(0)).getText().toString());
	}

	@Test
	public void backClosesTheDrawerFirst() {
		MainActivity a = startMain();
		// The first back closes the drawer, which is open on start; only the second one finishes
		// the activity.
		a.onBackPressed();
		settle(a);
		assertFalse(drawer(a).isDrawerOpen(Gravity.START));
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void startExtrasOpenABookASetOrAVerse() throws Exception {
		// bk_cur 3, zero-based, opens the fourth book.
		assertEquals("Numbers", title(startMain(new Intent().putExtra("bk_cur", 3))));
		// id_set lists places, and set_id_cur picks index 1 of it, Golgotha (id 14), to show
		// first.
		MainActivity a = startMain(new Intent().putExtra("id_set", new int[] { 1, 14 }).putExtra("set_id_cur", 1));
		assertEquals("Golgotha (inside Jerusalem)", card(a));
		assertEquals("Search", title(a));
		assertEquals(Arrays.asList("1", "14", "0", "current loc"), titles(Start.map(a)));
		// Matthew 2:1 (book 39, zero-based) with place 1 and language 1 shows the Indonesian
		// names.
		a = startMain(new Intent().putExtra("ari", 39 << 16 | 2 << 8 | 1).putExtra("id_cur", 1).putExtra("language", 1));
		assertEquals("Matius", title(a));
		assertEquals("Betlehem", card(a));
	}
}

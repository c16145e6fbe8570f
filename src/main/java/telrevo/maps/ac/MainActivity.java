/*
 * Shows biblical locations on a Google map with a navigation drawer of books, a toolbar search and
 * a card for the selected place. onCreate loads LocationData and builds the views; each onResume
 * checks Play Services and loads the map asynchronously, and the first map callback after creation
 * runs refresh, which picks the starting book from intent extras or the stored "bk_cur"
 * preference. Choosing a drawer item runs clicked, which updates the selection, the navigation
 * set, the markers and the title in that order. Typed queries go to a SearchThread whose finished
 * call is handed to a main-looper Handler that fills the result list. The marks map is shared by
 * all drawing code: it is keyed by location id, and key -1 holds the selected marker, while
 * cur_set, cur_loc and cur_id drive the card's prev, next and star buttons.
 */
package telrevo.maps.ac;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TimingLogger;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import telrevo.maps.App;
import telrevo.maps.R;
import telrevo.maps.ac.base.BaseActivity;
import telrevo.maps.ac.base.Location;
import telrevo.maps.ac.base.LocationData;
import telrevo.maps.ac.base.ResultAdapter;
import telrevo.maps.ac.base.SearchThread;
import telrevo.maps.util.MarkerAnimation;
import telrevo.maps.widget.ScaleBarOverlay;
import telrevo.maps.widget.ToggleImageButton;

import yuku.afw.V;
import yuku.afw.storage.Preferences;

public class MainActivity extends BaseActivity {
    // Google Maps
    private GoogleMap mMap;
    // Navigation Drawer
    private DrawerLayout drawer;
    private NavigationView nav;
    // Toolbar
    private Toolbar toolbar;
    private Menu toolbar_menu;
    private ActionBar action_bar;
    private SearchView search_bar;
    private EditText search_text;
    /**
     * Set when the search action view collapses, so that the focus change that follows does not
     * reopen search; the search text's focus listener clears it again.
     */
    private boolean flag_collapse;
    // Search bar
    private ListView results;
    /**
     * Stays null until mapStart first inflates the map layout into it, so the layout is inflated
     * once even though mapStart runs on every resume.
     */
    private FrameLayout fl;
    // Toolbar Extras
    private List<Integer> search_data;
    /**
     * Location ids picked from search results, newest first, without duplicates and capped at 20
     * by addToHistory; persisted as JSON under the "history" preference.
     */
    private List<Integer> search_history;
    /**
     * search_data and search_term are written by finished and read by the handler, which passes
     * them to updateResults.
     */
    private String search_term;
    /**
     * Only the latest thread is kept; a new query cancels it before starting another.
     */
    private SearchThread search_thread;
    //Toolbar Search
    private Handler search_handler;
    /**
     * The Message.what value that finished posts and search_handler checks; it has no other
     * meaning in this class.
     */
    private static int SEARCH_COMPLETE = 255515669;
    // Card Info Card Thing
    private View location_card;
    /**
     * Checked state mirrors whether cur_id is starred and is set by switchLocation; hidden for
     * locations without coordinates.
     */
    private ToggleImageButton star;
    // Map markers
    private final Map<Integer, Marker> marks = new HashMap<Integer, Marker>();
    /**
     * Created once and reused, so removeCallbacks can drop pending marker runnables when a new
     * book is drawn.
     */
    private Handler marker_drawer;
    /**
     * Holds only the most recently posted marker runnable, so removeCallbacks in addMarkers
     * cancels that one, not every pending one.
     */
    private Runnable renderer;
    // Database for Locations
    private LocationData ld;
    // Internals
    private MenuItem cur_book;
    /**
     * Index into bk_array of the book on the map: 0 to 65 for a book, 66 for starred locations and
     * -1 after search results or a set from the intent.
     */
    private int cur_book_id;
    /**
     * Id of the location shown on the card; markers carry it as their title, parsed back in the
     * marker click listener.
     */
    private int cur_id;
    /**
     * Position of cur_id inside cur_set, or -1 when the location is not in it; prev and next step
     * this index.
     */
    private int cur_loc;
    /**
     * Ids the card's prev and next buttons walk through: a book's locations, a search result list
     * or an id set from the intent.
     */
    private List<Integer> cur_set;
    private DisplayMetrics display;
    /**
     * Drawer menu with three top items: 0 for starred, 1 for the first submenu of books and 2 for
     * the second.
     */
    private Menu nav_menu;
    // Extras
    private Bundle save_data;
    /**
     * Set by refresh when any extra or stored book produced a view; if it stays false, refresh
     * falls back to the first book.
     */
    private boolean flag_extras_shown;
    /**
     * True from onCreate until the first onPause, so the map callback runs setUpExtras only for a
     * fresh creation and not after a later resume.
     */
    private boolean flag_new;
    private InputMethodManager imm;
    // Fonts
    public static ForegroundColorSpan font_color;
    public static StyleSpan font_style;
    public static RelativeSizeSpan font_size;
    // Scalebar
    private ScaleBarOverlay scaleBar;

    // Index matching bk_array with Static Data
    private static final int[] index = new int[]{ R.id.bk01, R.id.bk02, R.id.bk03, R.id.bk04, R.id.bk05,
            R.id.bk06, R.id.bk07, R.id.bk08, R.id.bk09, R.id.bk10,
            R.id.bk11, R.id.bk12, R.id.bk13, R.id.bk14, R.id.bk15,
            R.id.bk16, R.id.bk17, R.id.bk18, R.id.bk19, R.id.bk20,
            R.id.bk21, R.id.bk22, R.id.bk23, R.id.bk24, R.id.bk25,
            R.id.bk26, R.id.bk27, R.id.bk28, R.id.bk29, R.id.bk30,
            R.id.bk31, R.id.bk32, R.id.bk33, R.id.bk34, R.id.bk35,
            R.id.bk36, R.id.bk37, R.id.bk38, R.id.bk39, R.id.bk40,
            R.id.bk41, R.id.bk42, R.id.bk43, R.id.bk44, R.id.bk45,
            R.id.bk46, R.id.bk47, R.id.bk48, R.id.bk49, R.id.bk50,
            R.id.bk51, R.id.bk52, R.id.bk53, R.id.bk54, R.id.bk55,
            R.id.bk56, R.id.bk57, R.id.bk58, R.id.bk59, R.id.bk60,
            R.id.bk61, R.id.bk62, R.id.bk63, R.id.bk64, R.id.bk65,
            R.id.bk66, R.id.starred };

    /**
     * Shared Gson from App, assigned in initSystem, which must run before initSearch reads the
     * stored history.
     */
    private Gson gson;
    /**
     * Generic List<Integer> type captured through a TypeToken, since a plain class literal would
     * lose the element type for Gson.
     */
    private Type history_type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order of the init calls matters: LocationData must exist before initSystem, because
        // switchLang calls ld.switchLanguage, and initSearch needs gson from initSystem.
        super.onCreate(savedInstanceState);
        flag_new = true;
        Log.v("Refresh", "On create");
        display = getResources().getDisplayMetrics();
        TimingLogger tl = new TimingLogger("Startup","Start");
        loadData();                     // Load Location Data since this is for the initial check
        tl.addSplit("Data Load");
        initSystem(savedInstanceState);   // Initialize main view
        tl.addSplit("System Load");
        initToolbar();                  // Initialize toolbar and system bar safe zone
        tl.addSplit("Toolbar Load");
        initSearch();                   // Initialize search bar
        tl.addSplit("Search Load");
        initCard();                     // Initialize the selected info card
        tl.addSplit("Card Load");
        setUpDrawer();                  // Set up all important methods for the navigation drawer
        tl.addSplit("Drawer Load");
        Log.v("Refresh", "Extras set up");
        tl.dumpToLog();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a user who fixes Play Services from the error dialog is checked
        // again; the map only loads once the check passes.
        boolean cont = checkGMaps();
        if (cont) {
            mapStart();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // After the first pause, later map callbacks no longer rerun setUpExtras and so keep the
        // user's current view.
        flag_new = false;
    }

    // Ensure that Google Maps services are available
    private boolean checkGMaps() {
        // Any status other than SUCCESS shows the Play Services error dialog with request code 10,
        // and dismissing it finishes the activity because the map cannot work.
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(status, this, 10);
            errorDialog.setOnDismissListener((d) -> finish());
            errorDialog.show();
            return false;
        } else { return true; }
    }

    // Load map into FrameLayout after ensuring Google Play Services is installed
    private void mapStart() {
        // Inflating only when fl is null keeps a single map fragment; setUpMapIfNeeded then skips
        // the async load once mMap is set.
        if (fl == null) {
            fl = findViewById(R.id.map_frame);
            getLayoutInflater().inflate(R.layout.map,fl);
        }
        setUpMapIfNeeded();
    }

    // Initialize View system from mostly nothing
    private void initSystem(Bundle save) {
        setContentView(R.layout.activity_main);
        scaleBar = findViewById(R.id.scaleBar);
        // A saved "language" index is reapplied right after the layout is set, before the toolbar
        // and the drawer read their strings.
        if (save != null) {
            if (save.containsKey("language")) {
                switchLang(save.getInt("language"));
            }
        }
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        gson = App.getGson();
        history_type = new TypeToken<List<Integer>>(){}.getType();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the stored language, since a configuration change can reset the locale, and
        // then retitles the menus and the card.
        switchLang(ld.getLanguage());
        refreshEverything();
    }

    // Initialize toolbar and Status Bar inset
    private void initToolbar() {
        // Set up Toolbar widget
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Get usable toolbar
        action_bar = getSupportActionBar();
        // Holds because setSupportActionBar was just given the toolbar; the drawer icon replaces
        // the up arrow.
        assert action_bar != null;
        action_bar.setDisplayHomeAsUpEnabled(true);
        action_bar.setHomeAsUpIndicator(R.drawable.ic_action_navigation_menu);
    }

    @SuppressWarnings("deprecation")
    private void initSearch() {
        // Starts empty so showHistory and addToHistory work even when no history was stored.
        search_history = new ArrayList<>();
        results = findViewById(R.id.search_results);
        // The result list starts hidden until a query or the history fills it.
        closeResults();
        // Instantiate the search Handler to handle SearchThread returned values
        search_handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                // Gets the message type completed search
                int msg = inputMessage.what;
                // If the message is that the search is complete update results
                if (msg == SEARCH_COMPLETE) {
                    updateResults(search_data, search_term);
                }
            }
        };
        // Change color of searched text
        font_color = new ForegroundColorSpan(getResources().getColor(R.color.black));
        font_style = new StyleSpan(Typeface.BOLD);
        font_size = new RelativeSizeSpan(1.2f);
        // A missing preference leaves the empty list; a stored value replaces it with the decoded
        // ids.
        String s = Preferences.getString("history");
        // Instantiate search history list
        if (s != null) {
            search_history = gson.fromJson(s, history_type);
        }
    }

    // Initialize handlers and references to the location card thing
    private void initCard() {
        // Get the card thing
        location_card = V.get(this, R.id.location_card);
        // The card stays hidden until switchLocation selects a place.
        location_card.setVisibility(View.GONE);
        // Get the navigation buttons
        ImageButton prev = findViewById(R.id.prev);
        ImageButton next = findViewById(R.id.next);
        star = findViewById(R.id.star);

        // Set their onClicks
        prev.setOnClickListener((v) -> prev());
        next.setOnClickListener((v) -> next());
        star.setOnClickListener((v) -> star());
    }

    // Establish connection and set up navigation button onClick
    private void setUpDrawer() {
        drawer = findViewById(R.id.drawer_layout);
        drawer.setStatusBarBackground(R.color.inset);
        nav = findViewById(R.id.navigation);
        nav_menu = nav.getMenu();
        // The drawer opens at launch if it was never opened before ("dr_open" unset), or if there
        // is no "ari" or "set_id_cur" extra and no stored book to show.
        if ((!Preferences.contains("dr_open"))||((!getIntent().hasExtra("ari")) && (!getIntent().hasExtra("set_id_cur")) && (!Preferences.contains("bk_cur")))){
            // Open the drawer on launch
            drawer.openDrawer(Gravity.START);
        }
        drawer.setDrawerListener(new DrawerLayout.DrawerListener(){
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Recorded the first time the user sees the drawer, so the first condition above
                // is only true until then.
                Preferences.setBoolean("dr_open", true);
            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        // Set up the navigation button onClick handler
        nav.setNavigationItemSelectedListener(menuItem -> {
            clicked(menuItem);
            return true;
        });
    }

    // Loads the Location Data
    private void loadData() {
        // Builds and fills the location store used by every marker, card and search step.
        ld = new LocationData(this);
        ld.loadData();
    }

    private void setUpMapIfNeeded() {
        // getMapAsync delivers the map later on the main thread; everything that draws needs mMap,
        // so it all runs inside the callback.
        Log.v("Map Null",""+(mMap==null));
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMapAsync(map -> {
                        mMap = map;
                        setUpMap();
                        // The scale bar is bound to the map and redrawn on every camera change so
                        // its distance stays right for the zoom.
                        scaleBar.setGoogleMap(mMap);
                        mMap.setOnCameraChangeListener((cmPos) -> scaleBar.invalidate());    // Update the ScaleBar
                        // Set up initial extras that requires stuff that initMap initializes
                        if (flag_new) {
                            setUpExtras();
                        }
                    });
        }
    }

    private void setUpMap() {
        // Start out looking at Jerusalem
        mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(31.777444, 35.234935)));
        // Start with hybrid to show terrain and labels
        mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        // Top padding of 85dp, converted with the display density, keeps map controls and camera
        // framing clear of the floating toolbar.
        mMap.setPadding(0,(int)(85f*getResources().getDisplayMetrics().density),0,0);

        // Set current selected
        changeSelected(nav_menu.getItem(0));

        // getInfoWindow returns a hidden TextView, so showInfoWindow in switchLocation opens no
        // visible window while the marker is still treated as selected.
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                View v = new TextView(MainActivity.this);
                v.setVisibility(View.GONE);
                return v;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        });
        // Set Marker onClick
        mMap.setOnMarkerClickListener((marker) -> {
            // The selected marker is titled "current loc" and gets the map's default handling by
            // returning false; any other title is a location id, which is parsed and shown on the
            // card.
            if (!marker.getTitle().equals("current loc")) {
                cur_id = Integer.parseInt(marker.getTitle());
                switchLocation(cur_id, false);
                return true;
            }
            return false;
        });
    }

    // This deals with the extras sent with MainActivity
    private void setUpExtras() {
        // Extras from the launching intent are stored in save_data for refresh, which picks the
        // first view; refreshEverything then applies the current language to every title.
        Intent startup = getIntent();
        save_data = startup.getExtras();
        refresh();
        refreshEverything();
    }

    // Change the selected book.
    public void changeSelected(MenuItem newBook) {
        // Only one drawer item is checked at a time; passing null clears the selection, as search
        // results and intent sets do, and the card is always hidden.
        if (cur_book != null) {
            cur_book.setChecked(false);
        }
        if (newBook != null) {
            newBook.setCheckable(true);
            newBook.setChecked(true);
        }
        cur_book = newBook;
        nav.invalidate();
        location_card.setVisibility(View.GONE);
    }

    // Return the corresponding menu item for the bk_array index
    public MenuItem bookToMenuItem(int bk) {
        MenuItem menuItem;
        // Maps a bk_array index to its drawer item: 66 is the top starred item, 39 to 65 go to the
        // second submenu at bk - 39 (40 gives position 1), and 0 to 38 go to the first submenu at
        // the same position.
        if (bk == 66) {
            menuItem = nav.getMenu().getItem(0);
        } else if (bk > 38) {
            menuItem = nav.getMenu().getItem(2);
            menuItem = menuItem.getSubMenu().getItem(bk - 39);
        } else {
            menuItem = nav.getMenu().getItem(1);
            menuItem = menuItem.getSubMenu().getItem(bk);
        }
        return menuItem;
    }

    // Add markers based on location and appropriate setup
    private void addMarkers(MenuItem newBook) {
        // Stores the book index at once so marker runnables still pending from an earlier book see
        // the change and skip drawing.
        int book = getBookIndex(newBook);
        cur_book_id = book;
        // Clear all markers that might be on the map
        clearMap();

        float minlon, maxlon;               // Validates data sent
        float minlat, maxlat;               // Prevents 0,0 location from messing with map

        // Zero marks the bounds as unset; locations with a zero coordinate are skipped below, so
        // no real point can leave them at zero.
        minlat = minlon = maxlat = maxlon = 0;

        // Books without location data only get the stars drawn
        if (book != 66) {
            // A book without a location list draws only the starred markers and leaves the camera
            // where it is.
            if (ld.getBook_Guide()[book] == null) {
                addStars();
                return;
            }
        }
        int index = 0;                      // Keeps track of number being drawn

        // Marker drawer to avoid causing it to stop or cause issues when drawing
        if (marker_drawer == null) {
            marker_drawer = new Handler();
        } else {
            // Drops the last pending marker runnable from a previous draw before new ones are
            // queued.
            marker_drawer.removeCallbacks(renderer,null);
        }
        List<Integer> ss;
        // Starred locations are drawn from a copy of the stored stars, so later star changes do
        // not alter the list being walked.
        if (book < 66) {
            ss = ld.getBook_Guide()[book];
        } else {
            ss = new ArrayList<>(ld.getStars());
        }
        for (int s: ss) {
            Location loc = ld.getLocFromId(s); // Get actual location data
            // Doing this to prevent 0,0 location data from affecting animation
            if (loc.getLatitude() == 0 || loc.getLongitude() == 0) {
                continue;
            }
            float lat = loc.getLatitude();
            float lon = loc.getLongitude();
            index++;
            int cBook = book;
            if (book != 66) {
                // Book markers are drawn one at a time through posted runnables; each checks that
                // its book is still current and that the location is not starred, since addStars
                // draws starred ones as stars.
                renderer = new Runnable() {
                    private int book = cBook;

                    @Override
                    public void run() {
                        if ((book == cur_book_id) && (!ld.isStarred(s))) {
                            Marker m = mMap.addMarker(new MarkerOptions()
                                    .position(new LatLng(lat, lon))
                                    .title("" + loc.getId())
                                    .anchor(.5f, .5f)
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_marker)));
                            marks.put(s, m);
                        }
                    }
                };
                // Staggered by 15 ms per drawn marker: the first appears after 15 ms and the tenth
                // after 150 ms, which spreads the work over many UI-thread turns.
                marker_drawer.postDelayed(renderer, index * 15);
            } else {
                // Draw marks.
                Marker m = mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(lat, lon))
                        .title("" + loc.getId())
                        .anchor(.5f, .5f)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_star_on_map)));
                marks.put(s, m);
            }
            // Initialize the min and max if they have not been set yet
            if (minlat == 0) {
                maxlon = minlon = lon;
                maxlat = minlat = lat;
                continue;
            } else if (lat < minlat) {
                minlat = lat;
            } else if (lat > maxlat) {
                maxlat = lat;
            }
            if (lon > maxlon) {
                maxlon = lon;
            } else if (lon < minlon) {
                minlon = lon;
            }
        }
        CameraUpdate cu;
        // More than one location is framed with bounds at screen size and 50dp padding; a single
        // location is centred at zoom 5.5 instead, because its bounds would be a single point.
        if (ss.size() != 1) {
            LatLngBounds loc_bounds = new LatLngBounds(new LatLng(minlat, minlon), new LatLng(maxlat, maxlon));
            cu = CameraUpdateFactory.newLatLngBounds(loc_bounds,
                    display.widthPixels, display.heightPixels, (int) (50 * display.density));
        } else {
            cu = CameraUpdateFactory.newLatLngZoom(new LatLng(minlat, minlon),5.5f);
        }
        mMap.animateCamera(cu);
        // Stars are drawn at once, while book markers arrive later through the handler; the
        // runnables skip starred ids, so no location gets two markers.
        if (book != 66) {
            addStars();
        }
    }

    // Handles navigation drawer item click
    private void clicked(MenuItem menuItem) {
        // Only items found in index are books; any other drawer item is ignored and the drawer
        // stays open.
        if (getBookIndex(menuItem) >= 0) {
            Preferences.setInt("bk_cur", getBookIndex(menuItem));
            TimingLogger tl = new TimingLogger("Nav", menuItem.getTitle().toString());
            // Reselecting the current book does nothing except close the drawer, but the starred
            // item is always redrawn because stars may have changed since it was drawn.
            if ((getBookIndex(menuItem) != getBookIndex(cur_book)) || getBookIndex(menuItem) == 66) {
                // Make this child checked
                changeSelected(menuItem);
                tl.addSplit("Change Select");
                updateInternals(menuItem);
                tl.addSplit("Menu Item");
                addMarkers(menuItem);
                tl.addSplit("Add Markers");
                updateBar(menuItem);
                tl.addSplit("Update Bar:");
            }
            drawer.closeDrawers();
            tl.addSplit("Close Drawers");
            refreshNav();
            tl.dumpToLog();
        }
    }

    public void refreshNav() {
        // Finds the ListView that NavigationView holds as a child and tells its wrapped adapter to
        // rebind, so the new checked state is drawn at once.
        for (int i = 0, count = nav.getChildCount(); i < count; i++) {
            final View child = nav.getChildAt(i);
            if (child != null && child instanceof ListView) {
                final ListView menuView = (ListView) child;
                final HeaderViewListAdapter adapter = (HeaderViewListAdapter) menuView.getAdapter();
                final BaseAdapter wrapped = (BaseAdapter) adapter.getWrappedAdapter();
                wrapped.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.toolbar_main, menu);
        toolbar_menu = menu;
        // Set up search view
        MenuItem search = menu.findItem(R.id.search);
        if (search != null) {
            flag_collapse = false;
            search_bar = (SearchView) search.getActionView();
            // The search text field is looked up by the platform id "android:id/search_src_text"
            // so click and focus listeners can be placed on it directly.
            int id = getResources().getIdentifier("android:id/search_src_text", null, null);
            search_text = search_bar.findViewById(id);
            search_bar.setQueryHint(getResources().getString(R.string.search_title));
            // Both the search icon and the view itself go through openSearchFirst, which shows the
            // history if nothing has been listed yet.
            search_bar.setOnSearchClickListener((v) -> openSearchFirst());
            search_bar.setOnClickListener((v) -> openSearchFirst());
            search_bar.setOnFocusChangeListener((v, has_focus) -> {
                if (has_focus) openSearch();
            });
            // Prevent the collapsing / telescoping actionView
            search_text.setOnClickListener((v) -> openSearch());
            // Gaining focus opens search unless a collapse just happened; flag_collapse is then
            // cleared, so only the focus change right after a collapse is skipped.
            search_text.setOnFocusChangeListener((v, b) -> {
                if (b && !flag_collapse) {
                    openSearch();
                }
                if (flag_collapse) {
                    flag_collapse = false;
                }
            });
            search_bar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String newText) {
                    hideKeyboard();
                    onQueryTextChange(newText);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    location_card.setVisibility(View.GONE);
                    // Each keystroke cancels the previous search before starting a new one over
                    // all ids; an empty query lists the history through finished, the same route a
                    // completed search takes.
                    if (search_thread != null) {
                        search_thread.cancel();
                    }
                    if (newText.length() != 0) {
                        search_thread = new SearchThread(MainActivity.this, newText, ld.getIDs(), ld);
                        search_thread.start();
                    } else {
                        finished(search_history, newText);
                    }
                    return true;
                }
            });
            // Closing or losing focus collapses the action view, and onMenuItemActionCollapse then
            // runs closeSearch to restore the toolbar.
            search_bar.setOnCloseListener(() -> {
                MenuItemCompat.collapseActionView(toolbar_menu.findItem(R.id.search));
                return false;
            });
            search_bar.setOnQueryTextFocusChangeListener((v, b) -> {
                if (!b) {
                    MenuItemCompat.collapseActionView(toolbar_menu.findItem(R.id.search));
                }
            });
            MenuItemCompat.setOnActionExpandListener(search, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) { return true; }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) { flag_collapse = true; closeSearch(); return true; }
            });
        }
        return true;
    }

    /**
     * Called by SearchThread and by the empty-query path; it stores the results in fields and
     * posts SEARCH_COMPLETE so updateResults runs on the main thread.
     */
    public void finished(List<Integer> search_data, String search_term) {
        this.search_data = search_data;
        this.search_term = search_term;
        Message done = search_handler.obtainMessage(SEARCH_COMPLETE);
        done.sendToTarget();
    }

    public void updateResults(List<Integer> search, String term) {
        // An empty list hides the results; otherwise a new ResultAdapter highlights term in each
        // entry.
        if (search.size() == 0) {
            results.setVisibility(View.GONE);
        } else {
            ResultAdapter result_adapter = new ResultAdapter(search, ld, this, term);
            results.setAdapter(result_adapter);
            results.setVisibility(View.VISIBLE);
            results.setOnItemClickListener((parent, view, pos, id) -> {
                // The clicked result list becomes the navigation set, so prev and next then step
                // through search results.
                cur_set = search;
                Location new_loc;
                int s_id = search.get(pos);
                // An id of -1 does nothing when clicked; any other id is added to the history and
                // shown.
                if (s_id != -1) {
                    addToHistory(s_id);
                    closeResults();
                    changeSelected(null);
                    refreshNav();
                    new_loc = ld.getLocFromId(s_id);
                    MenuItemCompat.collapseActionView(toolbar_menu.findItem(R.id.search));
                    // Markers are redrawn for the whole result list before moving the camera,
                    // because cameraToLocation adds the selected marker, which clearMap would
                    // otherwise remove.
                    addMarkersFromSet(search);
                    cameraToLocation(new_loc);
                    hideKeyboard();
                }
            });
        }
    }

    private void addToHistory(int id) {
        // Inserting at the front and then removing later equal ids moves a repeat to the top; [5,
        // 7, 3] with 7 added becomes [7, 5, 7, 3] and then [7, 5, 3]. The i-- recheck keeps the
        // index right after a removal.
        search_history.add(0, id);
        for (int i = 1; i < search_history.size(); i++) {
            if (search_history.get(i) == id) {
                search_history.remove(i);
                i--;
            }
        }
        // Only one entry is ever added per call, so removing one from the end keeps the list at 20
        // at most.
        if (search_history.size() > 20) {
            search_history.remove(search_history.size() - 1);
        }
        String s = gson.toJson(search_history, history_type);
        Preferences.setString("history", s);
    }

    public void closeResults() {
        results.setVisibility(View.GONE);
    }
    private void openResults() {
        results.setVisibility(View.VISIBLE);
    }
    public void clearMap() {
        for (Map.Entry<Integer, Marker> entry : marks.entrySet()) {
            Marker m = entry.getValue();
            // Retitles each marker before removing it, so a stale reference no longer carries a
            // location id.
            m.setTitle("useless");
            m.remove();
        }
        marks.clear();
    }

    public void cameraToLocation(int id) {
        cameraToLocation(ld.getLocFromId(id));
    }

    public void cameraToLocation(Location loc) {
        // Latitude zero means no coordinates: the camera stays put, but the card is still updated.
        if (loc.getLatitude() != 0) {
            CameraPosition place = new CameraPosition.Builder()
                    .target(new LatLng(loc.getLatitude(), loc.getLongitude()))
                    .zoom(6.3f)
                    .build();
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(place));
        }
        switchLocation(loc, false);
    }

    public void addMarkersFromSet(List<Integer> ids) {
        Location loc;
        clearMap();
        action_bar.setTitle(getResources().getString(R.string.search_results));
        // Draws every result with coordinates as a plain marker and then lays the stars over them,
        // so starred results show as stars.
        for (int num: ids) {
            loc = ld.getLocFromId(num);
            if (loc.getLatitude() != 0) {
                // Draw marks.
                Marker l = mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(loc.getLatitude(), loc.getLongitude()))
                        .title("" + loc.getId())
                        .anchor(.5f, .5f)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_marker)));
                marks.put(num, l);
            }
        }
        addStars();
        // Marks the view as not a book: getNumLocs then counts cur_set, and refreshEverything
        // titles the bar with the search title.
        cur_book = null;
        cur_book_id = -1;
    }

    private void addStars() {
        // Any marker already drawn for a starred id is replaced by a star marker, so each id keeps
        // one entry in marks.
        for (int i: ld.getStars()) {
            if (marks.containsKey(i)) {
                marks.get(i).remove();
                marks.remove(i);
            }
            Location loc = ld.getLocFromId(i);
            Marker l = mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(loc.getLatitude()-1e-11, loc.getLongitude()))
                    .title("" + loc.getId())
                    .anchor(.5f, .5f)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_star_on_map)));
            marks.put(i,l);
        }
    }

    public void hideKeyboard() {
        // Hides the keyboard against each window token that might hold focus: drawer, search view,
        // toolbar and search text.
        imm.hideSoftInputFromWindow(nav.getWindowToken(),0);
        imm.hideSoftInputFromWindow(search_bar.getWindowToken(),0);
        imm.hideSoftInputFromWindow(toolbar.getWindowToken(),0);
        imm.hideSoftInputFromWindow(search_text.getWindowToken(),0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // The home button opens the drawer and leaves search so the toolbar returns to its normal
        // look.
        if (id == android.R.id.home) {
            drawer.openDrawer(Gravity.START);
            closeSearch();
        } else if (id == R.id.search) {
            // Expands the search view by code, as the toolbar item does not open it on its own,
            // and then hides the card.
            search_bar.setIconified(false);
            MenuItemCompat.expandActionView(toolbar_menu.findItem(R.id.search));
            location_card.setVisibility(View.GONE);
            openSearch();
        } else if (id == R.id.feedback) {
            // Feedback starts an activity from another package in the app through its createIntent
            // factory.
            startActivity(com.example.android.wizardpager.MainActivity.createIntent(this));
            return true;
        } else if (id == R.id.about) {
            aboutDialog();
        } else if (id == R.id.language) {
            languageDialog();
        } else if (id == R.id.distanceUnit) {
            distanceUnitDialog();
        }
        // Every branch except feedback also reaches the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    private void showHistory() {
        // An empty history shows nothing, rather than an empty list.
        if (search_history.size() > 0) {
            updateResults(search_history, "");
        }
    }

    private void openSearchFirst() {
        // The history is shown only while the result list has no adapter, so a list from an
        // earlier query stays when search is reopened.
        if (results.getAdapter() == null) {
            showHistory();
        }
        openSearch();
    }

    @SuppressWarnings("deprecation")
    private void openSearch() {
        // Search mode pulls the toolbar to the edges with no elevation and a plain background, and
        // hides the feedback, about and language items while results are open.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
        params.setMargins(0,0,0,0);
        toolbar.setLayoutParams(params);
        if (Build.VERSION.SDK_INT >= 21) {
            toolbar.setElevation(0);
        }
        toolbar.setBackgroundColor(getResources().getColor(R.color.icons));
        toolbar_menu.findItem(R.id.feedback).setVisible(false);
        toolbar_menu.findItem(R.id.about).setVisible(false);
        toolbar_menu.findItem(R.id.language).setVisible(false);
        location_card.setVisibility(View.GONE);
        openResults();
    }

    @SuppressWarnings("deprecation")
    private void closeSearch() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
        // Leaving search restores 10dp margins, 4dp elevation and, from API 21, the rounded
        // background, all converted with the display density.
        int mar = 10;
        mar = (int)(mar*getResources().getDisplayMetrics().density);
        params.setMargins(mar,mar,mar,mar);
        toolbar.setLayoutParams(params);
        toolbar.setBackgroundColor(getResources().getColor(R.color.toolbar));
        if (Build.VERSION.SDK_INT >= 21) {
            toolbar.setElevation(4*getResources().getDisplayMetrics().density);
        }
        if (Build.VERSION.SDK_INT >= 16) {
            if (Build.VERSION.SDK_INT >= 21) {
                //noinspection ResourceType
                toolbar.setBackground(getResources().getDrawable(R.drawable.rounded, null));
            }
        }
        if (toolbar_menu.findItem(R.id.home) != null) {
            toolbar_menu.findItem(R.id.home).setVisible(true);
        }
        toolbar_menu.findItem(R.id.feedback).setVisible(true);
        toolbar_menu.findItem(R.id.about).setVisible(true);
        toolbar_menu.findItem(R.id.language).setVisible(true);
        // The card comes back only when a selected marker exists.
        if (hasSelected()) {
            location_card.setVisibility(View.VISIBLE);
        }
        closeResults();
        hideKeyboard();
    }

    private boolean hasSelected() {
        // True only when a marker is stored under -1, the selected-location key.
        return (marks.size() != 0) && (marks.get(-1) != null);
    }

    private void updateBar(MenuItem book) {
        // Title text comes from bk_array at the menu item's index; an open result list is closed
        // first.
        String update = getResources().getStringArray(R.array.bk_array)[getBookIndex(book)];
        if (results.getVisibility() == View.VISIBLE) {
            closeResults();
        }
        action_bar.setTitle(update);
    }

    private void updateInternals(MenuItem book) {
        // Resetting cur_loc to -1 makes the first next go to position 0 and the first prev to the
        // last position.
        cur_set = ld.getBook(getBookIndex(book));
        cur_loc = -1;
    }

    @SuppressWarnings("deprecation")
    public void verseClick(int ari) {
        // Asks another app to show the verses for this ari through an implicit action; a new
        // document on API 21+ or a new task on older versions keeps it out of this task.
        Intent intent = new Intent("yuku.alkitab.action.SHOW_VERSES_DIALOG");
        intent.putExtra("target", "a:"+ari);
        if (Build.VERSION.SDK_INT >= 21) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        PackageManager pm = getPackageManager();
        // If nothing handles the action, the user is offered apps to download instead.
        if (intent.resolveActivity(pm) != null) {
            startActivity(intent);
        } else {
            downloadDialog();
        }
    }

    private void star() {
        // Unstarring a location in cur_set turns its marker back to plain and shifts it north by
        // 1e-11; one outside cur_set was drawn only as a star, so its marker is removed. The
        // selected marker's icon is reset to the first frame.
        if (ld.isStarred(cur_id)) {
            // Remove star
            Marker m = marks.get(cur_id);
            if ((cur_set != null) && (cur_set.contains(cur_id))) {
                m.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_marker));
                m.setPosition(new LatLng(m.getPosition().latitude+1e-11,m.getPosition().longitude));
                if (marks.get(-1) != null) {
                    Marker sel = marks.get(-1);
                    sel.setIcon(BitmapDescriptorFactory.fromResource(MarkerAnimation.a_icon[0]));
                }
                Log.v("Star", "Marker back to normal");
            } else {
                Log.v("Star", "Star removed");
                m.remove();
                marks.remove(cur_id);
            }
            ld.removeStar(cur_id);
        } else {
            // Add star
            Marker m = marks.get(cur_id);
            // Starring a location in cur_set restyles its existing marker; otherwise a new star
            // marker is added, and the selected marker is moved 1.1e-11 further south.
            if ((cur_set != null)&&(cur_set.contains(cur_id))) {
                m.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_star_on_map));
                m.setPosition(new LatLng(m.getPosition().latitude-1e-11,m.getPosition().longitude));
                if (marks.get(-1) != null) {
                    Marker sel = marks.get(-1);
                    sel.setIcon(BitmapDescriptorFactory.fromResource(MarkerAnimation.a_icon[0]));
                }
                Log.v("Star", "Marker turned into a star");
            } else {
                Location loc = ld.getLocFromId(cur_id);
                m = mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(loc.getLatitude()-1e-11, loc.getLongitude()))
                        .anchor(.5f,.5f)
                        .title(""+cur_id)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_star_on_map)));
                marks.put(cur_id, m);
                if (marks.get(-1) != null) {
                    Marker sel = marks.get(-1);
                    sel.setPosition(new LatLng(sel.getPosition().latitude-1.1e-11,sel.getPosition().longitude));
                }
                Log.v("Star", "Star added");
            }
            ld.addStar(cur_id);
        }
    }

    /**
     * Wraps below zero to the last entry. For example, with 5 locations, cur_loc 0 becomes 4, as
     * does a cur_loc of -1 from updateInternals. Sets of exactly one location are not stepped
     * through.
     */
    private void prev() {
        // Sets of exactly one location are skipped; getCurrentNumLocs counts the book's list for a
        // book, or cur_set for starred or search views.
        if ((cur_set != null) && (getCurrentNumLocs() != 1)) {
            int c = getCurrentNumLocs();
            if (cur_loc <= 0) {
                cur_loc = c;
            }
            cur_loc--;
            switchLocation(cur_set.get(cur_loc), false);
        }
    }

    private void next() {
        // Steps forward with wraparound: with 5 locations, cur_loc 4 becomes 5, which is at least
        // 5, so it wraps to 0.
        if ((cur_set != null) && (getCurrentNumLocs() != 1)) {
            cur_loc++;
            int c = getCurrentNumLocs();
            if (cur_loc >= c) {
                cur_loc -=c;
            }
            switchLocation(cur_set.get(cur_loc), false);
        }
    }

    private void switchLocation(int id, boolean refresh) {
        // Looks up the location by id and hands it to the Location overload.
        Location place = ld.getLocFromId(id);
        switchLocation(place, refresh);
    }

    private void switchLocation(Location place, boolean refresh) {
        TimingLogger tl = new TimingLogger("Location","Start");
        // Only a marker titled "current loc" under key -1 is removed, so one selected marker
        // exists at a time.
        if (marks.containsKey(-1)) {
            Marker old = marks.get(-1);
            if (old != null) {
                if (old.getTitle().equals("current loc")) {
                    old.remove();
                    marks.remove(-1);
                }
            }
        }
        tl.addSplit("Removing old marker");
        location_card.setVisibility(View.VISIBLE);
        TextView location = location_card.findViewById(R.id.location);
        location.setText(place.getFullName(ld.getLanguage()));
        tl.addSplit("Showing location card");
        cur_id = place.getId();
        if (cur_set != null) {
            // indexOf returns -1 when the location is not in the current set, so prev and next
            // wrap from that state.
            cur_loc = cur_set.indexOf(cur_id);
        } else {
            cur_loc = -1;
        }
        tl.addSplit("Changing current loc");
        TextView verses = location_card.findViewById(R.id.verses);
        // Inside the current set, the verses are limited to the current book; otherwise -1 asks
        // for them without a book.
        if (cur_loc >= 0) {
            // Sets the verses to return based on whether the selected markers are relative to the current selected book
            verses.setText(place.getSpecificVerses(getCurrentBook(),this));
        } else {
            verses.setText(place.getSpecificVerses(-1,this));
        }
        // LinkMovementMethod makes links in the verse text respond to taps.
        verses.setMovementMethod(LinkMovementMethod.getInstance());
        tl.addSplit("Calculating verses");
        if (place.getLatitude() != 0) {
            if (star.getVisibility() == View.GONE) {
                star.setVisibility(View.VISIBLE);
            }
            // Below zoom 3 the camera also zooms to 5.5 so the place can be seen; otherwise it
            // only pans.
            if (mMap.getCameraPosition().zoom < 3f) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(place.getLatitude(), place.getLongitude()), 5.5f));
            } else {
                mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(place.getLatitude(), place.getLongitude())));
            }

            // Anchored near the bottom of the icon so the pin's tip meets the point; the 1.1e-11
            // southward offset separates it from the 1e-11 star offset.
            Marker m = mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(place.getLatitude()-1.1e-11, place.getLongitude()))
                    .title("current loc")
                    .anchor(.5f, .9166667f)
                    .icon(BitmapDescriptorFactory.fromResource(MarkerAnimation.a_icon[0])));
            marks.put(-1,m);

            // refresh is true when refresh() restores a location from the intent, and then the
            // marker keeps its first frame without animating.
            if (!refresh) {
                animateSelected(m);
            }
            // The info window adapter hides the window, so this only marks the marker as shown.
            m.showInfoWindow();
        } else {
            // Hide the star button for locations without coordinates
            star.setVisibility(View.GONE);
        }
        // The star button follows the stored starred state even for places with no coordinates,
        // where the button is hidden.
        if (ld.isStarred(place.getId())) {
            star.setChecked(true);
        } else {
            star.setChecked(false);
        }
        tl.addSplit("Moving camera and adding marker");
        tl.dumpToLog();
    }

    private void animateSelected(Marker m) {
        // Each later frame is posted at its own delay from a_delay; frame 0 is set when the marker
        // is made, so frame i + 1 goes with delay i.
        Handler h = new Handler();
        for (int i = 0; i < MarkerAnimation.a_delay.length; i++) {
            int j = i;
            int loc = cur_loc;
            h.postDelayed(() -> {
                // A frame is skipped if the selection moved since posting (cur_loc changed) or the
                // activity is finishing.
                if (loc == cur_loc) {
                    BitmapDescriptor b = BitmapDescriptorFactory.fromResource(MarkerAnimation.a_icon[j+1]);
                    if (!isFinishing()) {
                        m.setIcon(b);
                    }
                }
            }, MarkerAnimation.a_delay[i]);
        }
    }

    private void aboutDialog() {
        // Fills the template placeholders with the version name, the version code and the commit
        // hash string.
        final CharSequence desc = TextUtils.expandTemplate(getText(R.string.about_description), App.getVersionName(), App.getVersionCode()+"", getString(R.string.last_commit_hash));
        new MaterialDialog.Builder(this)
        .title(R.string.about_title)
        .content(desc)
        .positiveText(R.string.ok)
        .show();
    }

    private void languageDialog() {
        // The current language index is pre-selected; picking one runs switchLang, which only acts
        // when it differs.
        new MaterialDialog.Builder(this)
                .title(R.string.lang_title)
                .items(R.array.languages)
                .itemsCallbackSingleChoice(ld.getLanguage(), (dialog,view,which,text) -> {
                    switchLang(which);
                    dialog.dismiss();
                    return true;
                })
                .show();
    }

    private void distanceUnitDialog() {
        // A missing preference counts as "km"; index 0 stores "km" and any other index stores
        // "mi", and the scale bar is told to redraw.
        String currentValue = Preferences.getString("distance_unit", "km");
        new MaterialDialog.Builder(this)
                .title(R.string.distance_unit_title)
                .items(R.array.distance_units)
                .itemsCallbackSingleChoice("km".equals(currentValue) ? 0 : 1, (dialog, view, which, text) -> {
                    Preferences.setString("distance_unit", which == 0 ? "km" : "mi");
                    scaleBar.notifyDistanceUnitChanged();
                    dialog.dismiss();
                    return true;
                })
                .show();
    }

    private void downloadDialog() {
        new MaterialDialog.Builder(this)
        .title(R.string.download)
        .items(R.array.apps)
        .itemsCallback((materialDialog, view, i, charSequence) -> {
            download(i);
            materialDialog.dismiss();
        })
        .show();
    }

    private void download(int which) {
        // Each list position maps to a package to open in the store; other positions do nothing.
        switch (which) {
            case 0:
                openMarket("yuku.alkitab");
                break;
            case 1:
                openMarket("yuku.alkitab.kjv");
                break;
        }
    }

    private void openMarket(String packageName) {
        // The store URI names the package and a referrer carrying this app's package name.
        Uri marketUri = Uri.parse("market://details?id="+packageName+"&referrer=utm_source%3Dother_app%26utm_medium%3D"+getPackageName());
        Intent i = new Intent(Intent.ACTION_VIEW, marketUri);
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            // Without an app for market links, a dialog says so instead of the activity crashing.
            final CharSequence text = "Google Play Store is not installed.";
            new MaterialDialog.Builder(this)
                .content(text)
                .positiveText(R.string.ok)
                .show();
        }
    }

    private int getCurrentBook() {
        return getBookIndex(cur_book);
    }

    private int getNumLocs(int cur_book) {
        // Starred (66) and non-book views (-1) count cur_set; a real book counts its list in the
        // book guide.
        if (cur_book == -1 || cur_book == 66) {
            return cur_set.size();
        } else {
            return ld.getBook_Guide()[cur_book].size();
        }
    }

    private int getCurrentNumLocs() {
        return getNumLocs(getCurrentBook());
    }

    private int getBookIndex(MenuItem book) {
        // A null item, as after search results, counts as no book and gives -1.
        return book == null ? -1 : findIndex(book.getItemId());
    }

    private int findIndex(int id) {
        // Linear search over index; a match's position is also its bk_array position, and -1 means
        // the id is not a book.
        for (int i = 0; i < index.length; i++) {
            if (index[i] == id){
                return i;
            }
        }
        return -1;
    }

    private void switchLang(int which) {
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        int cur_lang;
        // Only the locale code "in" counts as index 1; any other code counts as index 0.
        switch (conf.locale.getLanguage()) {
            case "in":
                cur_lang = 1;
                break;
            default://"en"
                cur_lang = 0;
                break;
        }
        // Applies a new locale only when it differs from the current one; the location data then
        // switches language and every visible title is rebuilt.
        if (which != cur_lang) {
            String new_lang;
            if (which == 0) {
                new_lang = "en";
            } else {
                new_lang = "in";
            }
            conf.locale = new Locale(new_lang);
            res.updateConfiguration(conf, dm);
            ld.switchLanguage(which);
            refreshEverything();
        }
    }

    private void refresh() {
        Bundle extras = save_data;
        // Piece kind of all the initialization together
        if ((extras == null) && (!Preferences.contains("bk_cur"))) {
            clicked(bookToMenuItem(0));
        } else if ((extras == null) && (Preferences.getInt("bk_cur", 0) >= 0)) {
            clicked(bookToMenuItem(Preferences.getInt("bk_cur", 0)));
        } else if ((extras == null) && (Preferences.getInt("bk_cur", 0) < 0)) {
            clicked(bookToMenuItem(0));
        } else {
            if (extras.containsKey("ari")) {
                // The bits above the lowest 16 give the book: 327680 shifted right by 16 gives 5.
                // That book is drawn before the location from "id_cur" is shown.
                int bk = extras.getInt("ari") >> 16;
                clicked(bookToMenuItem(bk));
                switchLocation(extras.getInt("id_cur"), true);
                flag_extras_shown = true;
            } else if (extras.containsKey("bk_cur")) {
                clicked(bookToMenuItem(extras.getInt("bk_cur")));
                flag_extras_shown = true;
            } else if (extras.containsKey("id_set")) {
                // An id set from the intent becomes the navigation set and is drawn like search
                // results, with no book selected.
                int c_set[] = extras.getIntArray("id_set");
                cur_set = new ArrayList<>();
                if (c_set != null) {
                    for (int i : c_set) {
                        cur_set.add(i);
                    }
                }
                changeSelected(null);
                addMarkersFromSet(cur_set);
                flag_extras_shown = true;
            } else if ((Preferences.contains("bk_cur")) && (Preferences.getInt("bk_cur", 0) >= 0)) {
                clicked(bookToMenuItem(Preferences.getInt("bk_cur", 0)));
                flag_extras_shown = true;
            }
            // "set_id_cur" is a position in cur_set, so it only works after a branch above has
            // filled cur_set.
            if (extras.containsKey("set_id_cur")) {
                cameraToLocation(cur_set.get(extras.getInt("set_id_cur", 0)));
                flag_extras_shown = true;
            }
            // A language extra is applied here; otherwise, if nothing above produced a view, book
            // 0 is shown.
            if (extras.containsKey("language")) {
                switchLang(extras.getInt("language"));
            } else if (!flag_extras_shown) {
                Log.v("Refresh", "no flag");
                clicked(bookToMenuItem(0));
            }
        }
    }

    private void refreshEverything() {
        Resources res = getResources();
        nav.getMenu().getItem(1).setTitle(res.getString(R.string.ot));
        nav.getMenu().getItem(2).setTitle(res.getString(R.string.nt));
        MenuItem menuItem;
        // Walks all 67 entries with the same mapping as bookToMenuItem so each drawer item takes
        // its title from bk_array in the current language.
        for (int i = 0; i < 67; i++){
            if (i == 66) {
                menuItem = nav.getMenu().getItem(0);
            } else if (i > 38) {
                menuItem = nav.getMenu().getItem(2);
                menuItem = menuItem.getSubMenu().getItem(i - 39);
            } else {
                menuItem = nav.getMenu().getItem(1);
                menuItem = menuItem.getSubMenu().getItem(i);
            }
            menuItem.setTitle(res.getStringArray(R.array.bk_array)[i]);
        }
        // A non-negative cur_book_id is a book or the starred view, titled from bk_array; -1 shows
        // the search title.
        if (cur_book_id >= 0) {
            action_bar.setTitle(res.getStringArray(R.array.bk_array)[cur_book_id]);
        } else {
            action_bar.setTitle(res.getString(R.string.search_title));
        }
        // Update location
        TextView location = location_card.findViewById(R.id.location);
        // The card text is rebuilt from cur_id even when the card is hidden, so it is right when
        // shown again.
        location.setText(ld.getLocFromId(cur_id).getFullName(ld.getLanguage()));
        // Update verses
        TextView verses = location_card.findViewById(R.id.verses);
        if (cur_loc >= 0) {
            verses.setText(ld.getLocFromId(cur_id).getSpecificVerses(getCurrentBook(),this));
        } else {
            verses.setText(ld.getLocFromId(cur_id).getSpecificVerses(-1,this));
        }
        // Update search
        if (search_bar != null) {
            search_bar.setQueryHint(getResources().getString(R.string.search_title));
        }
        // Update menu item titles
        if (toolbar_menu != null) {
            toolbar_menu.findItem(R.id.about).setTitle(R.string.about);
            toolbar_menu.findItem(R.id.feedback).setTitle(R.string.feedback);
            toolbar_menu.findItem(R.id.language).setTitle(R.string.language);
            toolbar_menu.findItem(R.id.distanceUnit).setTitle(R.string.distanceUnit);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; only with the drawer closed does it leave the
        // activity.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }
}

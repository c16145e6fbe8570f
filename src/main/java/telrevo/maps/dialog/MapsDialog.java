package telrevo.maps.dialog;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import telrevo.maps.R;
import telrevo.maps.ac.MainActivity;
import telrevo.maps.ac.MapsDialogActivity;
import telrevo.maps.ac.base.Location;
import telrevo.maps.ac.base.LocationData;
import telrevo.maps.dialog.base.BaseDialog;
import telrevo.maps.util.MarkerAnimation;
import telrevo.maps.widget.ScaleBarOverlay;
import telrevo.maps.widget.ToggleImageButton;

// this map is shown inside a dialog for the locations of a verse. It has 3 main functions:
//      1. Show the map of the tab that is currently selected
//      2. Let the user change the dialog's tab
//      3. Reflecting the chosen translation

public class MapsDialog extends BaseDialog {

    private GoogleMap mMap;
    private ToggleImageButton star;
    private TabLayout tbl;  //List of Tabs
    private TextView unknown_loc;
    private Button open_map;
    private MapsDialogActivity cntx;
    private ScaleBarOverlay scaleBar;
    private Map<Integer, Marker> stars;

    private int ari;
    private LocationData ld;

    private List<Integer> ids;  // the ids of the locations mentioned in this verse
    private int cur_index;  // the index of the tab that is currently selected
    private List<Marker> marks;  // Markers, one for each ID/Tab
    private TextView tRemarks;  // the TextView with the optional Remark attached to each location

    public MapsDialog(MapsDialogActivity cntx, int ari, LocationData ld) {
        super(cntx);
        super.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        this.cntx=cntx;
        this.ari=ari;
        this.ld=ld;
        this.marks=new ArrayList<Marker>();
    }

    /**
     * Null entries in marks have no marker and are skipped. The selected tab's marker gets the
     * first animation frame.
     */
    public void redrawMarks() {
        for(int i=0;i<marks.size();i++) {
            Marker m = marks.get(i);
            TabLayout.Tab t = tbl.getTabAt(i);
            if(m!=null) {
                if (t.isSelected())
                    m.setIcon(BitmapDescriptorFactory.fromResource(MarkerAnimation.a_icon[0]));
                else
                    m.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_other_location));
            }
        }
    }

    private void fixLang() {
        Resources res = cntx.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();

        String new_lang;
        if(ld.getLanguage()==1)
            new_lang="in";
        else
            new_lang="en";

        Locale locale = new Locale(new_lang);
        conf.locale = locale;
        res.updateConfiguration(conf, dm);
        refreshEverything();
    }

    private void refreshEverything() {  //Refresh all the texts of DialogMaps
        open_map.setText(cntx.getResources().getString(R.string.open_map));
        unknown_loc.setText(cntx.getResources().getString(R.string.dialog_unknown_loc));
    }

    public void addMap(GoogleMap gmap) {
        this.mMap=gmap;
        scaleBar = findViewById(R.id.scaleBar);
        scaleBar.setGoogleMap(gmap);

        // Redraws the scale bar on every camera change so it follows the zoom.
        gmap.setOnCameraChangeListener(cameraPosition -> scaleBar.invalidate());
    }
    public void addMarker(Marker m) {
        this.marks.add(m);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {  //What's inside this Dialog
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_maps);

        stars=new HashMap<Integer, Marker>();
        unknown_loc=findViewById(R.id.loc_unknown);
        tbl = findViewById(R.id.tabs);
        star = findViewById(R.id.star);
        tRemarks = findViewById(R.id.tRemarks);

        tbl.setTabMode(TabLayout.MODE_SCROLLABLE);
        // Tab i, marks entry i and ids entry i all refer to the same place.
        ids = ld.getFromAri(ari);  // grab the list of IDs from ari

        cur_index=0;
        for(Integer id:ids) {  //Add the tab for each ID
            // getPlaces is indexed by id and uses the current language, which is the form
            // getLocFromName expects when a tab is selected.
            tbl.addTab(tbl.newTab().setText(ld.getPlaces().get(id)));
        }

        if (ids.size()>0) {
            // Latitude 0 means the place has no known position. Such a place gets no star button,
            // and the unknown-location text is shown instead of moving the camera.
            star.setVisibility(ld.getLocFromId(ids.get(0)).getLatitude() == 0 ? View.GONE : View.VISIBLE);
            star.setChecked(ld.isStarred(ids.get(0)));  //star's checkedness depends on whether the current location is starred or not
        }
        tbl.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {  // tab is the selected tab
                if (mMap!=null ) {
                    // The previous marker is reset before cur_index moves to the new tab.
                    if(marks.get(cur_index)!=null)
                        marks.get(cur_index).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_other_location));  // mark the old marker back to its unanimated colour

                    if(tab==null || tab.getText()==null) {
                        return;
                    }

                    String s = tab.getText().toString();
                    Location loc = ld.getLocFromName(s);  // loc is the Loc of the selected tab

                    if(loc.getLatitude() !=0) {
                        unknown_loc.setVisibility(View.GONE);
                        CameraUpdate cu = CameraUpdateFactory.newLatLng(new LatLng(loc.getLatitude(), loc.getLongitude()));
                        mMap.animateCamera(cu);
                    } else {
                        unknown_loc.setVisibility(View.VISIBLE);
                    }

                    if (loc.getLatitude()==0) {
                        star.setVisibility(View.GONE);
                    } else {
                        star.setVisibility(View.VISIBLE);
                        star.setChecked(ld.isStarred(loc.getId()));
                    }

                    tRemarks.setText(loc.appendRemarks(null, ld.getLanguage()));

                    cur_index = tab.getPosition();  // update the cur_index

                    final Marker m = marks.get(cur_index);
                    if(m!=null) {
                        m.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_selected_location));  // turn the icon of this particular marker into selected colour

                        Handler h = new Handler();
                        // check_index stops pending frames once another tab is selected, so an old
                        // marker does not keep animating. a_icon needs a_delay.length + 1 entries,
                        // because frame 0 is the static selected icon used by redrawMarks.
                        final int check_index = cur_index;
                        for (int i=0; i < MarkerAnimation.a_delay.length; i++) {
                            final int j = i;
                            h.postDelayed(() -> {  //Animate the marker, as a notice that this is the Marker corresponding to the currently selected Tab.
                                if (cur_index == check_index)
                                    m.setIcon(BitmapDescriptorFactory.fromResource(MarkerAnimation.a_icon[j + 1]));
                            }, MarkerAnimation.a_delay[i]);
                        }
                    }

                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

        });

        star.setOnClickListener(v -> {
            // Checked means a star is being added. The star is saved, and a star marker is added
            // and kept under the id so it can be removed later.
            if (star.isChecked()) {
                final int cur_id = ids.get(cur_index);
                ld.addStar(cur_id);
                Location loc = ld.getLocFromId(cur_id);
                Marker m=mMap.addMarker(new MarkerOptions()
                        .position(loc.getLatLng())
                        .anchor(0.5f, 0.5f)
                        .title("star")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_star_on_map)));
                stars.put(cur_id, m);
                redrawMarks();
            } else {
                final int cur_id=ids.get(cur_index);
                ld.removeStar(cur_id);
                // Removal needs a marker already registered for this id, either by this listener
                // or through addStar.
                Marker m = stars.get(cur_id);
                m.remove();
                stars.remove(cur_id);
            }
        });

        open_map = findViewById(R.id.open_map);
        if(ids.size()>0) {
            Location loc = ld.getLocFromId(ids.get(0));
            if (loc.getLatitude() == 0) {
                unknown_loc.setVisibility(View.VISIBLE);
            } else {
                unknown_loc.setVisibility(View.GONE);
            }

            open_map.setOnClickListener(v -> {  // Intent to open the map
                Intent i = new Intent(cntx, MainActivity.class);
                i.putExtra("ari", ari);
                i.putExtra("id_cur", ids.get(cur_index));
                i.putExtra("language", ld.getLanguage());
                // MainActivity starts in a new task, and this activity finishes, taking the dialog
                // with it.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  // Open a new task for this intent
                cntx.startActivity(i);
                cntx.finish();
            });
        }
        // Runs last because refreshEverything sets text on open_map and unknown_loc, which are looked
        // up above. It changes the locale on the shared Resources configuration.
        fixLang();  // Language
    }

    public void switchToTab(int id) {
        // indexOf returns -1 for an id not in this verse; getTabAt then returns null, and nothing
        // is selected.
        TabLayout.Tab t = tbl.getTabAt(indexOf(id));
        if(t!=null) t.select();
    }

    public int indexOf(int id) {
        for(int i=0;i<ids.size();i++) {
            // The Integer is unboxed for the comparison, so values are compared, not references.
            if(ids.get(i)==id)
                return i;
        }
        return -1;
    }
    public void addStar(int i, Marker m) {
        stars.put(i, m);
    }
}

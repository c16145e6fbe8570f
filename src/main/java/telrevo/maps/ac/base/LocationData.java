/*
 * Loads a table of places once from a binary asset into static maps that every instance shares,
 * then answers lookups by id, name, book and ari value. It also keeps a set of starred ids,
 * persisted as JSON in Preferences. The constructor fixes the display language the first time it
 * runs. loadData must be called before any getter, because reading fills the maps and starring
 * needs the id and name maps already built. Per-book id lists are sorted lazily on first request,
 * and has_sorted records which ones are done.
 */
package telrevo.maps.ac.base;

import android.content.Context;
import android.util.Log;

import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import telrevo.maps.App;
import telrevo.maps.R;

import yuku.afw.storage.Preferences;
import yuku.bintex.BintexReader;

public class LocationData {

    // these are the static variables
    private static Map<Integer, Location> id_location;
    /**
     * English name to id; with duplicate names the later record's id wins.
     */
    private static Map<String, Integer> name_id;
    /**
     * Indonesian name to English name, used by getLocFromName when language is 1.
     */
    private static Map<String, String> in_en;

    /**
     * Indexed by id; each entry is the two-element name pair that language picks from.
     */
    private static List<String[]> places;
    /**
     * One list of ids per book 0 to 65, in reading order until sortBook runs; an entry stays null
     * when no place matches that book.
     */
    private static List<Integer>[] book_guide;
    /**
     * ari value to the ids of places listing it; aris below holds every such value in ascending
     * order.
     */
    private static Map<Integer, List<Integer>> place_ari;
    private static Set<Integer> aris;

    /**
     * After the constructor it is 0 or 1 and also serves as the index into each name pair.
     */
    private static int language=-2;  // -2 = not yet taken from the system default

    private static Context cntx;

    private static HashSet<Integer> star_id;  // the HashSet of location ids that have stars

    private static boolean[] has_sorted;  // keeps track of whether the book guides have already been sorted or not

    private static Type star_type = new TypeToken<HashSet<Integer>>() {}.getType();

    public LocationData(Context cntx) {
        this.cntx = cntx;
        // Reset on every construction, so a new instance re-sorts each book on first access;
        // re-sorting a sorted list leaves it unchanged.
        has_sorted = new boolean[66];
        if(language==-2) {
            String lang = Locale.getDefault().getLanguage();
            Log.v("Language", lang);
            switch (lang) {
                // Java's Locale reports Indonesian with the legacy code "in"; every other language
                // falls back to English (0).
                case "in":
                    language=1;
                    break;
                default:
                    language=0;
            }
        }
    }

    public void loadData() {
        // A null id_location means the asset has not been read in this process; later instances
        // then reuse the static maps.
        if(id_location==null) {
            reading(true);
        }
        if(star_id==null)
            starring();
    }

    //------------------------------------------------------
    // BOOK METHODS
    //------------------------------------------------------

    public List<Integer>[] getBook_Guide() {
        return book_guide;
    }

    public List<Integer> getBook(int book) {
        List<Integer> result=null;

        // Index 66 is a pseudo-book of starred ids, returned as a fresh copy in HashSet order so
        // callers can change it without touching the stars; values above 66 throw.
        if(book == 66) {
            result = new ArrayList<>(getStars());
        } else {
            if(!has_sorted[book])
                sortBook(book);
            // May be null if no place belongs to this book.
            result = book_guide[book];
        }

        return result;
    }


    //------------------------------------------------------
    // STAR METHODS
    //------------------------------------------------------

    private void starring() {
        // With nothing saved yet, the set starts with the id of the place named Jerusalem, which
        // needs name_id and id_location already filled.
        String s = Preferences.getString("star");
        if (s != null) {
            star_id = App.getGson().fromJson(s, star_type);
        } else {
            star_id = new HashSet<>();
            star_id.add(id_location.get(name_id.get("Jerusalem")).getId());
        }
    }

    //------------------------------------------------------
    // READING METHODS
    //------------------------------------------------------

    private void reading(boolean extra) {
        // The asset name comes from a string resource; try-with-resources closes the stream, and
        // any read error is rethrown unchecked.
        try (InputStream in = cntx.getAssets().open(cntx.getResources().getString(R.string.input))) {
            Log.v("READING FROM FILE", "START");
            BintexReader bntx = new BintexReader(in);
            id_location = new TreeMap<Integer, Location>();  // map from id's to Location objects
            book_guide = (List<Integer>[]) new List[66];
            name_id = new HashMap<>();  // map from English names to their id's
            in_en = new HashMap<>();

            // A 16-bit record count comes first; each record's index becomes its id, so ids run 0
            // to times-1 with no gaps.
            int times = bntx.readUint16();
            places = new ArrayList<String[]>(times);  // List of String arrays where [0]=English and [1]=Indonesian
            place_ari = new HashMap<>();  // map from ari to place ids
            aris = new TreeSet<Integer>();  // set with the sorted ari numbers

            for (int i = 0; i < times; ++i) {
                String[] name = new String[2];  // name[0] = English name, name[1] = Indonesian name
                String[] secondary = new String[2];

                // Fields must be read in exactly this order to match the record layout; the
                // Indonesian name pair comes after the verse array.
                name[0]= bntx.readValueString();
                secondary[0]=bntx.readValueString();
                float latitude = bntx.readFloat();
                float longitude = bntx.readFloat();
                String comment = bntx.readValueString();
                int[] verses = bntx.readValueIntArray();
                name[1]=bntx.readValueString();
                secondary[1]=bntx.readValueString();

                Location place = new Location(name, secondary, latitude, longitude, comment, verses, i);

                // Adds the id to every book whose checkBook passes, creating that book's list on
                // first use.
                for(int j=0;j<66;j++) {
                    if(place.checkBook(j)) {
                        List<Integer> locs = book_guide[j];
                        if(locs==null)
                            locs = new ArrayList<>();
                        locs.add(place.getId());
                        book_guide[j]=locs;
                    }
                }

                places.add(name);
                id_location.put(i, place);
                name_id.put(name[0], i);
                in_en.put(name[1], name[0]);

                // Only with extra are ari values indexed; loadData always passes true.
                if(extra) {
                    for (int verse : verses) {
                        List<Integer> ids = place_ari.get(verse);
                        if (ids == null) {
                            ids = new ArrayList<Integer>();
                        }
                        // A place that lists the same ari twice has its id added twice.
                        ids.add(i);
                        place_ari.put(verse, ids);
                        aris.add(verse);
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    //------------------------------------------------------
    // GETTER METHODS
    //------------------------------------------------------

    /**
     * @return the Location with this name in the current language
     */
    public Location getLocFromName(String name) {
        // For Indonesian, the name is first mapped to its English form, then to an id.
        if (language == 1) {
            return id_location.get(name_id.get(in_en.get(name)));
        } else {
            return id_location.get(name_id.get(name));
        }
    }

    public Location getLocFromId(int id) {
        return id_location.get(id);
    }

    public List<String> getPlaces() {
        List<String> result = new ArrayList<String>();
        for(String[] ss : places) {
            result.add(ss[language]);
        }
        return result;
    }

    /**
     * Equals the highest id plus one, since ids are record indexes.
     */
    public int getIDs() {
        return places.size();
    }

    public int[] getList(int ari) {
        List<Integer> aris = new ArrayList<Integer>();
        // Groups by everything above the low 8 bits: for ari 0x010203, i is 0x0102, and a stored
        // 0x010207 contributes 7; results come out ascending because aris is a TreeSet.
        int i = ari >> 8;
        for (int j : LocationData.aris) {
            int k = j >> 8;
            if (k == i) {
                aris.add(j & 255);
            }
        }
        int[] verses = new int[aris.size()];
        for (int j = 0; j < aris.size(); j++) {
            verses[j] = aris.get(j);
        }
        return verses;
    }

    public List<Integer> getFromAri(int ari) {
        List<Integer> ids = place_ari.get(ari);
        // An unknown ari gives an immutable empty list rather than null.
        if (ids == null) {
            ids = Collections.emptyList();
        }
        return ids;
    }

    //------------------------------------------------------
    // SPECIAL METHODS
    //------------------------------------------------------

    /** Sorts the List of Integers in a list according to the current book */
    private void sortBook(final int book) {
        // Sorts the book's list in place by each place's firstInBook value, ascending, so
        // book_guide itself changes; the book is marked sorted even when its list is null.
        if(book_guide[book]!=null)
            Collections.sort(this.book_guide[book], new Comparator<Integer>() {
                @Override
                public int compare(Integer lhs, Integer rhs) {
                    return Integer.signum(getLocFromId(lhs).firstInBook(book) - getLocFromId(rhs).firstInBook(book));
                }
            });

        has_sorted[book] = true;
    }

    //------------------------------------------------------
    // LANGUAGE METHODS
    //------------------------------------------------------

    public int getLanguage() {
        return language;
    }

    public void switchLanguage(int language) {
        // The field is static, so this changes the language for every instance and for getPlaces
        // and getLocFromName.
        LocationData.language=language;
    }

    //------------------------------------------------------
    // STAR METHODS
    //------------------------------------------------------

    /**
     * @return HashSet of location ids that are currently starred
     */
    public HashSet<Integer> getStars() {
        return star_id;
    }

    public boolean isStarred(int id) {
        return star_id.contains(id);
    }

    /**
     * Removes the star from this location
     * @param id location id of place that should be unstarred
     * @return returns true if the location was actually starred
     */
    public boolean removeStar(int id) {
        // Both removeStar and addStar save the whole set immediately, but only when it actually
        // changed.
        if(star_id.contains(id)) {
            star_id.remove(id);
            saveStars();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds a star to this location
     * @param id The ID of the Location that should be starred
     * @return Returns true if the Location was successfully starred
     */
    public boolean addStar(int id) {
        if(star_id.contains(id)) {
            return false;
        } else {
            star_id.add(id);
            saveStars();
            return true;
        }
    }

    public void saveStars() {
        String s = App.getGson().toJson(star_id, star_type);
        Preferences.setString("star", s);
    }

}

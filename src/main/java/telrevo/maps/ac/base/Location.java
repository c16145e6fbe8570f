/*
 * Holds one place: names and secondary names per language index, coordinates, a flag-prefixed
 * comment, and packed verse references. Each verse int stores the book in bits 16–23, the chapter
 * in bits 8–15 and the verse in bits 0–7. getFullName and appendRemarks add a greyed qualifier
 * built from the comment flags and the secondary name. searchPlace bolds search terms and can fall
 * back to the other language. toString and getSpecificVerses render the verse list, the latter
 * with clickable spans that call MainActivity.verseClick. All strings and colours come from
 * App.context resources.
 */
package telrevo.maps.ac.base;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;

import telrevo.maps.App;
import telrevo.maps.R;
import telrevo.maps.ac.MainActivity;

/**
 * Location class.
 * A latitude of 0 means the location is unknown.
 */

public class Location {
    /**
     * Indexed by language. searchPlace flips between indexes 0 and 1 with lang ^ 1.
     */
    private final String place_name[];
    private final String secondary_place[];
    private final float latitude;
    private final float longitude;
    /**
     * Leading '<', '>', '~' and '?' characters act as flags. Parsing stops at the first other
     * character.
     */
    private final String comment;
    private final int id;
    /**
     * Packed references. Example: 0x020305 is book 2, chapter 3, verse 5.
     */
    private int[] verses;

    public Location(
            String[] placeName,
            String[] secondaryPlace,
            float latitude,
            float longitude,
            String comment,
            int[] verses,
            int id) {
        place_name = placeName;
        secondary_place = secondaryPlace;
        this.latitude = latitude;
        this.longitude = longitude;
        this.comment = comment;
        this.verses = verses;
        this.id = id;
    }

    public String getAllNames() {
        return Arrays.toString(place_name);
    }

    public SpannableStringBuilder getFullName(int lang) {
        Resources r = App.context.getResources();

        // The original name's length marks where the appended remarks start, so the smaller,
        // coloured spans cover only the remarks.
        String original = place_name[lang];
        SpannableStringBuilder res = new SpannableStringBuilder(original);
        res = appendRemarks(res, lang);
        // Style
        res.setSpan(new RelativeSizeSpan(0.8f), original.length(), res.length(), 0);
        res.setSpan(new ForegroundColorSpan(r.getColor(R.color.remarks)), original.length(), res.length(), 0);
        return res;
    }

    public SpannableStringBuilder appendRemarks(SpannableStringBuilder res, int lang) {
        // A null builder is replaced, so callers can get the remarks alone.
        if (res == null) {
            res = new SpannableStringBuilder();
        }
        Resources r = App.context.getResources();

        // Parse flags
        int flag_surround = 0;
        int flag_approx = 0;
        int flag_unsure = 0;
        if (!TextUtils.isEmpty(comment)) {
            int len = comment.length();
            // The label lets the default case leave the for loop, not just the switch. Later flags
            // override earlier ones: "~<x" gives approx 1 and surround -1, and "<>" ends with
            // surround 1.
            loop:
            for (int i = 0; i < len; i++) {
                char c = comment.charAt(i);
                switch (c) {
                    case '<':
                        flag_surround = -1;
                        break;
                    case '>':
                        flag_surround = 1;
                        break;
                    case '~':
                        flag_approx = 1;
                        break;
                    case '?':
                        flag_unsure = 1;
                        break;
                    default:
                        break loop;
                }
            }
        }

        String root = secondary_place[lang];
        // With no flag and no secondary name, res is returned unchanged. Otherwise a space is
        // added first if res already has text.
        if ((flag_surround != 0) || (flag_approx != 0) || (flag_unsure != 0) || (!TextUtils.isEmpty(root))) {
            if (res.length() > 0) {
                res.append(" ");
            }
            // An unknown latitude overrides every flag, and only the unknown-location text is
            // appended.
            if (latitude == 0) {
                res.append(r.getString(R.string.loc_unknown));
            } else {
                // With a secondary name, surround -1, 1 or 0 picks the inside, surrounding or
                // based-on wording, each with an approximate variant when '~' was seen.
                if (!TextUtils.isEmpty(root)) {
                    if (flag_surround == -1) {
                        res.append(r.getString(flag_approx == 1 ? R.string.approx_inside_root : R.string.inside_root, root));
                    } else if (flag_surround == 1) {
                        res.append(r.getString(flag_approx == 1 ? R.string.approx_surrounding_root : R.string.surrounding_root, root));
                    } else {
                        res.append(r.getString(flag_approx == 1 ? R.string.approx_based_on_root : R.string.based_on_root, root));
                    }
                } else {
                    // Without a secondary name the order of precedence is unsure, then
                    // approximate, then surrounding.
                    if (flag_unsure == 1) {
                        res.append(r.getString(R.string.unsure));
                    } else if (flag_approx == 1) {
                        res.append(r.getString(R.string.approx));
                    } else if (flag_surround == 1) {
                        res.append(r.getString(R.string.surrounding_point));
                    } else {
                        res.append("ERROR: " + flag_surround + " " + flag_approx + " " + flag_unsure);
                    }
                }
            }
        }
        return res;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    /**
     * True as soon as any packed verse has book bk.
     */
    public boolean checkBook(int bk) {
        boolean b = false;
        for (int verse : verses) {
            int book = (verse & 0xff0000) >> 16;
            if (book == bk) {
                b = true;
                break;
            }
        }
        return b;
    }

    /**
     * Returns the low 16 bits (chapter and verse) of the first verse of book bk in array order, or
     * -1. Example: 0x020305 with bk 2 gives 0x0305, which is 773.
     */
    public int firstInBook(int bk) {
        int res = -1;
        for (int verse : verses) {
            int book = (verse & 0xff0000) >> 16;
            if (book == bk) {
                res = verse & 0xffff;
                break;
            }
        }
        return res;
    }

    public SpannableStringBuilder toSSB(String term, int lang) {
        // If searchPlace yields an empty builder, the result starts with the newline followed by
        // the verse list.
        return searchPlace(term, lang).append("\n").append(toString());
    }

    public SpannableStringBuilder searchPlace(String term, int lang) {
        if (place_name[lang] != null) {
            SpannableStringBuilder result = new SpannableStringBuilder(place_name[lang]);
            boolean strict = false;
            // A trailing '?' means strict: every term must occur, and one miss makes the whole
            // result empty. The fallback call below uses this mode.
            if ((term.length() > 0) && (term.charAt(term.length() - 1) == '?')) {
                strict = true;
                term = term.substring(0, term.length() - 1);
            }
            // Splits on single spaces. An empty piece, from a doubled space or an empty term,
            // stops processing the remaining terms.
            String[] terms = term.trim().split(" ");
            String tlc = place_name[lang].toLowerCase();
            for (int i = 0; i < terms.length; i++) {
                terms[i] = terms[i].toLowerCase();
            }
            for (String block : terms) {
                if (block.length() == 0) {
                    break;
                }
                // Matching is case-insensitive via the lowercased copy, and its offsets are used
                // for the spans on the original name.
                int m = tlc.indexOf(block);
                if ((m >= 0) || strict) {
                    if (m < 0) {
                        return new SpannableStringBuilder("");
                    }
                    result.setSpan(new StyleSpan(Typeface.BOLD), m, m + block.length(), 0);
                    // Searches the remainder from each later position and bolds the next
                    // occurrence. The loop stops once none remains after i.
                    for (int i = m + block.length(); i < tlc.length(); i++) {
                        String temp_name = tlc.substring(i);
                        int j = temp_name.indexOf(block);
                        if (j < 0) {
                            break;
                        }
                        result.setSpan(new StyleSpan(Typeface.BOLD), j + i, j + i + block.length(), 0);
                    }
                } else {
                    // In non-strict mode, the first missing term triggers a strict search of the
                    // whole term in the other language. That result is appended in parentheses,
                    // and processing stops.
                    SpannableStringBuilder second =
                            searchPlace(term + "?", lang ^ 1);
                    if (second == null) {
                        return new SpannableStringBuilder("");
                    }

                    // Second result is in the other language
                    result.append(" (").append(second).append(")");
                    break;
                }
            }
            // Style
            result.setSpan(MainActivity.font_color, 0, tlc.length(), 0);
            result.setSpan(MainActivity.font_size, 0, tlc.length(), 0);
            return result;
        }
        // A name missing in this language yields an empty builder.
        return new SpannableStringBuilder("");
    }

    @Override
    public String toString() {
        String all = "";
        int counter = 0;
        int cur_book = -1;
        for (int verse : verses) {
            // At most 26 verses are rendered, since the check runs before counter is incremented.
            if (counter > 25) break;
            int book = (verse & 0xff0000) >> 16;
            int chapter = (verse & 0xff00) >> 8;
            int num = verse & 0xff;
            // Book Display
            if (book != cur_book) {
                cur_book = book;
                // The book's short name is written in upper case only when the book changes from
                // the previous verse. Example: books 0,0,1 give "<b0> 1:1, 1:2, <b1> 2:3".
                all += App.context.getResources().getStringArray(R.array.bk_short)[book].toUpperCase() + " ";
            }
            all += chapter + ":" + num + ", ";
            counter++;
        }
        // Drops the trailing ", " left by the last entry. This needs at least one verse.
        return all.substring(0, all.length() - 2);
    }

    public SpannableStringBuilder getSpecificVerses(int book, final MainActivity main) {
        SpannableStringBuilder cBook = new SpannableStringBuilder();
        int cur_book = -1, start, end, chapter, num, bk;
        final int color = App.context.getResources().getColor(R.color.accent);
        // A book of -1 or 66 lists every verse, with a bold book heading at each change. Any other
        // value lists only that book's verses.
        if ((book == -1) || (book == 66)) { // All books
            for (final int verse : verses) {
                bk = (verse & 0xff0000) >> 16;
                chapter = (verse & 0xff00) >> 8;
                num = verse & 0xff;
                // Book Display
                start = cBook.length();
                if (cur_book != bk) {
                    cur_book = bk;
                    cBook.append(App.context.getResources().getStringArray(R.array.bk_short)[bk].toUpperCase()).append(" ");
                    cBook.setSpan(new StyleSpan(Typeface.BOLD), start, cBook.length(), 0);
                }
                cBook.append((chapter + ":" + num + ", ").toUpperCase());
                // end excludes the trailing space. start was taken before any heading, so the
                // clickable range also covers a book heading appended just before the verse.
                end = cBook.length() - 1;
                // Verse Display
                cBook.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View v) {
                        main.verseClick(verse);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) { // override updateDrawState
                        ds.setColor(color);
                    }
                }, start, end, 0);
            }
            // Drops the trailing ", " after the last verse.
            cBook.delete(cBook.length() - 2, cBook.length());
        } else { // Specific Book
            for (final int verse : verses) {
                if (book == (verse & 0xff0000) >> 16) {
                    start = cBook.length();
                    // The heading is written only before the first matching verse and styled with
                    // MainActivity.font_style.
                    if (cBook.length() == 0) {
                        cBook.append(App.context.getResources().getStringArray(R.array.bk_short)[book].toUpperCase()).append(" ");
                        cBook.setSpan(MainActivity.font_style, start, cBook.length(), 0);
                    }
                    chapter = (verse & 0xff00) >> 8;
                    num = verse & 0xff;
                    // Display
                    cBook.append((chapter + ":" + num + ", ").toUpperCase());
                    end = cBook.length() - 1;
                    cBook.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View v) {
                            main.verseClick(verse);
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) { // override updateDrawState
                            ds.setColor(color);
                        }
                    }, start, end, 0);
                }
            }
            // A book with no matching verses leaves the builder empty, and the guard skips the
            // trim.
            if (cBook.length() >= 2) {
                cBook.delete(cBook.length() - 2, cBook.length());
            }
        }

        return cBook;
    }

    public int getId() {
        return id;
    }

    @Override
    public int hashCode() {
        // Because + binds tighter than >>, the shift applies to the whole sum (names hash × 61 +
        // latitude bits).
        return Arrays.hashCode(this.place_name) * 61 + Float.floatToIntBits(this.latitude) >> 5;
    }

    public LatLng getLatLng() {
        return getLatLng(0.0);
    }

    /**
     * The offset is subtracted from the latitude only. getLatLng() passes 0.
     */
    public LatLng getLatLng(double offset) {
        return new LatLng(getLatitude() - offset, getLongitude());
    }
}

/*
 * Feeds a list view with search results given as location ids, turning each into a styled TextView
 * line through LocationData. A single -1 in the list stands for no matches and is shown as the
 * no-results string.
 */
package telrevo.maps.ac.base;

import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import telrevo.maps.R;
import telrevo.maps.ac.MainActivity;

public class ResultAdapter extends BaseAdapter{  //ListAdapter Class
    private List<Integer> results;
    private LocationData ld;
    private MainActivity cntx;
    private String term;

    public ResultAdapter(List<Integer> results, LocationData ld, MainActivity cntx, String term) {
        this.results=results;
        this.ld=ld;
        this.cntx=cntx;
        this.term=term;
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public Location getItem(int position) {
        return ld.getLocFromId(results.get(position));
    }

    @Override
    public long getItemId(int position) {
        // Uses the location id itself as the row id, which is -1 for the no-results row.
        return results.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = convertView;

        if (convertView == null) {
            // Inflated only when no recycled view is passed in; the layout's root must be a
            // TextView for the cast below.
            result = cntx.getLayoutInflater().inflate(R.layout.search_results, parent, false);
        }

        TextView convert = (TextView)result;
        if(results.get(position)==-1){
            convert.setText(new SpannableStringBuilder(cntx.getResources().getString(R.string.no_results)));
        } else {
            Location location = ld.getLocFromId(results.get(position));
            // toSSB receives the search term and the current language to build the styled text.
            convert.setText(location.toSSB(term, ld.getLanguage()));
        }
        return convert;
    }
}

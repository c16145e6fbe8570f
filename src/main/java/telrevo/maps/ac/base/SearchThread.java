package telrevo.maps.ac.base;

import java.util.ArrayList;
import java.util.List;

import telrevo.maps.ac.MainActivity;

public class SearchThread extends Thread {
    private MainActivity cntx;
    private String term;
    private int idCount;
    private LocationData ld;

    private boolean cancelled;

    public SearchThread(MainActivity cntx, String term, int idCount, LocationData ld) {
        this.cntx=cntx;
        this.term=term;
        this.idCount=idCount;
        this.ld=ld;
        this.cancelled=false;
    }

    private List<Integer> search(String term) {
        String[] terms = term.trim().split("\\s+");
        List<Integer> results = new ArrayList<>();

        for(int i=0;i<terms.length;i++) {
            terms[i]=terms[i].toLowerCase();
        }

        // A place matches only if every term occurs in its names as a substring. Ids are taken as
        // 0..idCount-1. A blank term splits to one empty string, which matches every place.
        for(int i=0;i<idCount;i++) {  //General search, sequentially
            String lcPlace=ld.getLocFromId(i).getAllNames().toLowerCase();  //All the names of each location as one lowercase String
            boolean result=true;
            for (String block : terms) {
                if (lcPlace.indexOf(block) < 0) {
                    result = false;
                    break;
                }
            }
            if(result)
                results.add(i);

        }

        if(results.size()==0) {
            results.add(-1);  //The first element of results is -1 when there are no results
        }
        return results;
    }

    public void cancel() {
        this.cancelled=true;
    }

    @Override
    public void run() {
        List<Integer> ids = search(term);
        // cancel only suppresses the callback; the search itself still runs to the end. finished
        // is called on this worker thread.
        if(!cancelled) {
            cntx.finished(ids, term);
        }
    }
}

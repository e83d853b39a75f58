/*
 * Runs MovieSearch.findMovies on a loader background thread for the given activity and fragment.
 * Every start forces a fresh load and every stop cancels the running one.
 */
package cast.bridge;

import android.app.Activity;

import androidx.loader.content.AsyncTaskLoader;

import java.util.List;

public final class MovieListLoader extends AsyncTaskLoader {

    public final Activity activity;
    public final MovieListFragment fragment;

    @Override
    public void onStartLoading() {
        forceLoad();
    }

    @Override
    public void onStopLoading() {
        cancelLoad();
    }

    /**
     * An exception during the search is swallowed and yields null, the same result as an activity
     * that is not a FilterHost.
     */
    @Override
    public Object loadInBackground() {
        List<MovieItem> list = null;
        try {
            list = MovieSearch.findMovies(activity, fragment);
        }
        catch (Exception e) {
        }
        return list;
    }

    public MovieListLoader(Activity activity, MovieListFragment fragment) {
        super(activity);
        this.fragment = fragment;
        this.activity = activity;
    }

}

package library;

import android.app.Activity;

import androidx.loader.content.AsyncTaskLoader;

import com.google.android.gms.cast.MediaInfo;

import java.util.List;

import app.cast.movie.DidlMovieProvider;

/**
 * Loads the library's movies, most recently viewed first, leaving out the hidden ones.
 */
public final class LibraryLoader extends AsyncTaskLoader<List<MediaInfo>> {

    public LibraryLoader(Activity activity) {
        super(activity);
    }

    @Override
    public final void onStartLoading() {
        forceLoad();
    }

    @Override
    public final List<MediaInfo> loadInBackground() {
        // queryMovies names the Movie table t2.
        return DidlMovieProvider.queryMovies(" t2._id NOT IN (SELECT hiddenId FROM HiddenFiles)", null);
    }
}

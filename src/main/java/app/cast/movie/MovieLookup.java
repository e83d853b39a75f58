/*
 * Declares the movie lookup operations and a factory that picks an implementation by kind.
 */
package app.cast.movie;

import android.app.Activity;

/**
 * Interface to movie model.
 */
public interface MovieLookup {

    /**
     * Release this instance.
     */
    void release();

    void fetchDidl(long movieId, DidlCallback cb);

    void fetchMovie(long movieId, MediaInfoListener cb);

    /**
     * Kind 1 gives DidlMovieProvider and kind 2 gives MovieCastHelper. Kind 0 throws
     * NullPointerException, and any other value returns null.
     */
    public static MovieLookup createLookup(Activity activity, int kind)
    {
        if(kind == 0)
            throw null;
        switch(kind - 1)
        {
        case 1:
            return new MovieCastHelper(activity);

        case 0:
            return new DidlMovieProvider();
        }
        return null;
    }

}

/*
 * Writes edited movie details to the database off the UI thread, one MovieDetails at a time. For
 * each movie, the row update and reindex run under the database write lock; then the actor entries
 * and the two thumbnail frames are saved. Once every movie is processed, listeners for the four
 * movie views are notified and true is returned.
 */
package uk.org.dradafen.cast.castLocal;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import app.dalratec.data.DalratecDatabase;

import app.media.MediaUtils;

public final class SaveMovieTask extends AsyncTask<VideoDetails.MovieDetails, Void, Boolean>
    {
    public final VideoDetails details;

    public SaveMovieTask(VideoDetails details)
        {
        this.details = details;
        }

    @Override
    public final Boolean doInBackground (VideoDetails.MovieDetails[] movies)
        {
        // The application supplies the database instance, the actor saving and the final
        // notification.
        CastApplication app = (CastApplication)details.getApplication();
        for (VideoDetails.MovieDetails movie : movies)
            {
            Log.d("VIDEODETAILS", "doInBackground - found first MediaDatum");
            DalratecDatabase db = DalratecDatabase.getInstance(app);
            SQLiteDatabase database = db.getWritableDatabase();
            // Held only around the row update and reindex; the unlock sits in finally, so a
            // failing update still releases the lock.
            db.writeLock().lock();
            try
                {
                ContentValues v = new ContentValues();
                // The id goes in as a bound argument for the _id placeholder rather than being
                // joined into the where clause.
                String[] whereArgs = { String.valueOf(movie.id) };

                v.put("Name", movie.name);
                v.put("Plot", movie.plot);
                v.put("IMDBid", movie.imdbId);
                v.put("Year", movie.year);
                database.update("Movie", v, "_id = ?", whereArgs);
                DalratecDatabase.reindexMovie(database, movie.id);
                }
            finally
                {
                db.writeLock().unlock();
                }

            MediaUtils.ActorEntry[] artwork = movie.artwork;
            // Actors are saved only when the form supplied artwork entries, and they are keyed by
            // the IMDb id typed into the form.
            if (artwork != null)
                MediaUtils.saveActors(app, artwork, movie.imdbId);

            // One retriever holder is shared by both artwork saves and released in finally even if
            // a save throws. Slots 0 and 1 take thumbPos0 and thumbPos1, the start and end panel
            // positions.
            MediaUtils.RetrieverHolder retrievers = new MediaUtils.RetrieverHolder();
            try
                {
                MediaUtils.saveMovieArtwork(details.getApplicationContext(), database, 0, movie.id, movie.thumbPos0, movie.localPath, retrievers);
                MediaUtils.saveMovieArtwork(details.getApplicationContext(), database, 1, movie.id, movie.thumbPos1, movie.localPath, retrievers);
                }
            finally
                {
                retrievers.release();
                }
            }
        // Sent once after the loop, including when the array is empty.
        app.notifyListeners ("MovieView", "ImdbMovieView", "MovieArtworkThumbnail", "MovieArtwork");
        return true;
        }
    }

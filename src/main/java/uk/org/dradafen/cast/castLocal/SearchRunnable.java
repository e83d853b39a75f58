/*
 * Runs the get-movie action for the details screen. When an IMDb id is already typed, it passes
 * that id to MovieInfoFetcher with a VideoDetailsBinder over the screen. Otherwise it builds a
 * search address from MovieInfoFetcher's base URL, with the typed title as the s parameter, and
 * opens ChooseMovie for a result. VideoDetails.onActivityResult picks that result up through the
 * shared ID_GET_MOVIE request code.
 */
package uk.org.dradafen.cast.castLocal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.dalratec.data.VideoDetailsBinder;

import androidx.core.app.ActivityCompat;

import details.MovieInfoFetcher;

import okhttp3.HttpUrl;

import uk.org.dradafen.cast.castLocal.ptc.R;

public final class SearchRunnable implements Runnable
    {
    public final GetMovieClickListener clickListener;

    public SearchRunnable (GetMovieClickListener clickListener)
        {
        this.clickListener = clickListener;
        }

    @Override
    public final void run()
        {
        // The id is read from the screen's IMDb field, while the title below comes from the field
        // handed to the click listener.
        String imdbid = clickListener.details.imdbEdit.getText().toString();
        if (!imdbid.equals(""))
            {
            VideoDetails details = clickListener.details;
            new MovieInfoFetcher().fetch(imdbid, new VideoDetailsBinder(details));
            }
        else
            {
            Intent search = new Intent(clickListener.activity, ChooseMovie.class);
            HttpUrl.Builder builder = MovieInfoFetcher.baseUrl().newBuilder();
            builder.addQueryParameter("s", clickListener.titleEdit.getText().toString());
            builder.addQueryParameter("apikey", "YOUR_OMDB_API_KEY");
            HttpUrl url = builder.build();
            search.setData (Uri.parse(url.toString()));
            Activity activity = clickListener.activity;
            int requestCode = clickListener.details.getResources().getInteger(R.integer.ID_GET_MOVIE);
            // The request code is read from resources so it matches the check in
            // VideoDetails.onActivityResult.
            ActivityCompat.startActivityForResult(activity, search, requestCode, null);
            }
        }
    }

package uk.org.dradafen.cast.castLocal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.dalratec.data.VideoDetailsBinder;

import lookup.MovieInfoFetcher;

import t6.p_2;

import uk.org.dradafen.cast.castLocal.ptc.R;

/**
 * Fetches details directly when an IMDB id is filled in. Otherwise it opens ChooseMovie to search
 * by the typed title.
 */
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
        String imdbid = clickListener.details.imdbEdit.getText().toString();
        if (!imdbid.equals(""))
            {
            VideoDetails details = clickListener.details;
            new MovieInfoFetcher().fetch(imdbid, new VideoDetailsBinder(details));
            }
        else
            {
            // The typed title feeds the search that ChooseMovie receives as its data Uri.
            Intent search = new Intent(clickListener.activity, ChooseMovie.class);
            p_2.a_2 builder = new p_2.a_2();
            builder.h("http");
            builder.e("omdbapi.com");
            builder.a("s", clickListener.titleEdit.getText().toString());
            builder.a("apikey", "YOUR_OMDB_API_KEY");
            p_2 b = builder.b();
            search.setData (Uri.parse(b.i));
            Activity activity = clickListener.activity;
            // This uses the same request code that VideoDetails.onActivityResult checks before
            // applying the chosen id and title.
            int requestCode = clickListener.details.getResources().getInteger(R.integer.ID_GET_MOVIE);
            x.a_2.b_2.b(activity, search, requestCode, null);
            }
        }
    }

package details;

import android.util.Log;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import app.media.MediaUtils;
import uk.org.dradafen.cast.castLocal.CastApplication;

/**
 * Looks a movie up by its IMDb id in the online movie database, on a worker thread, and hands the
 * details to a DetailsListener. An answer without the movie, or a failed request, is logged and the
 * listener is not called.
 */
public final class MovieInfoFetcher {
    /**
     * The setting (a system property) that holds the database's base URL; runs and tests point it
     * at the stand-in server. Also read where the title search URL is built (SearchRunnable).
     */
    public static final String BASE_URL_PROPERTY = "moviedb.url";

    public static HttpUrl baseUrl() {
        return HttpUrl.get(System.getProperty(BASE_URL_PROPERTY, "http://omdbapi.com"));
    }

    public void fetch(final String imdbId, final DetailsListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpUrl url = baseUrl().newBuilder()
                        .addQueryParameter("i", imdbId)
                        .addQueryParameter("apikey", "YOUR_OMDB_API_KEY")
                        .build();
                Request request = new Request.Builder().url(url).build();
                DetailsData data = new DetailsData();
                String[] names;
                try (Response response = new OkHttpClient().newCall(request).execute()) {
                    JSONObject movie = new JSONObject(response.body().string());
                    data.title = movie.getString("Title");
                    data.subtitle = movie.getString("Plot");
                    data.year = movie.getString("Year");
                    String actors = movie.getString("Actors");
                    // The database says "N/A" when it knows no actors.
                    names = actors.equals("N/A") ? new String[0] : actors.split(",");
                } catch (IOException | JSONException e) {
                    Log.w("MovieInfoFetcher", "No details for " + imdbId, e);
                    return;
                }
                data.actors = new MediaUtils.ActorEntry[names.length];
                for (int i = 0; i < names.length; i++) {
                    String name = names[i].trim();
                    data.actors[i] = new MediaUtils.ActorEntry(name,
                            MediaUtils.getOrInsertActorId(CastApplication.instance, name));
                }
                listener.onDetailsLoaded(data);
            }
        }, "MovieInfoFetcher").start();
    }
}

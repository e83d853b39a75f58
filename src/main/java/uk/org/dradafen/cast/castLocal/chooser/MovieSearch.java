/*
 * Fetches a JSON search response from a URL and turns each element of its "Search" array into a
 * SearchResult of title, id and poster URL. The request blocks on the network, so callers must run
 * it off the main thread.
 */
package uk.org.dradafen.cast.castLocal.chooser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class MovieSearch
{
  /**
   * Replaced by a new list on every searchMovies call, so it holds only the last search's results.
   */
  public static ArrayList<SearchResult> results;

  /**
   * Returns "" when the field can't be read, so one missing key never drops a whole result.
   */
  public static String getStringOrEmpty(JSONObject object, String field)
  {
    String result = "";
    try
    {
      result = object.getString(field);
    } catch (JSONException e)
    {
    }
    return result;
  }

  public static List<SearchResult> searchMovies(String searchUrl) throws JSONException
  {
    results = new ArrayList<SearchResult>();

    OkHttpClient okClient = new OkHttpClient();
    Request.Builder requestBuilder = new Request.Builder();
    requestBuilder.url(searchUrl);
    Request request = requestBuilder.build();

    try
    {
      Call call = okClient.newCall(request);
      // execute blocks until the whole body is read; an IOException skips to the end and returns
      // the results gathered so far.
      String responseFromServer = call.execute().body().string();

      JSONObject jsnobject = null;
      try
      {
        jsnobject = new JSONObject(responseFromServer);
      } catch (JSONException e)
      {
        // A body that doesn't parse as a JSON object yields an empty list instead of an exception.
        return results; // because it is empty
      }

      // getJSONArray throws JSONException when "Search" is absent, and unlike the parse failure
      // above, that exception leaves this method.
      JSONArray jsnArray = jsnobject.getJSONArray("Search");

      if (jsnArray != null)
        for (int i = 0; i < jsnArray.length(); i++)
        {
          JSONObject element = jsnArray.getJSONObject(i);

          String title = getStringOrEmpty(element, "Title");
          String imdbId = getStringOrEmpty(element, "imdbID");

          String posterUrl = getStringOrEmpty(element, "Poster");

          // A poster of "N/A" is stored as an empty string.
          if (posterUrl.equals("N/A"))
            posterUrl = "";

          SearchResult result =
              new SearchResult(title, imdbId, posterUrl);
          results.add(result);
        }

    } catch (IOException e)
    {
    }

    return results;
  }

  public static final class SearchResult
  {
    public SearchResult(String title, String imdbId, String url)
    {
      this.title = title;
      this.imdbId = imdbId;
      posterUrl = url;
    }

    public SearchResult()
    {

    }

    public String title;
    public String imdbId;
    public String posterUrl;
  }

}

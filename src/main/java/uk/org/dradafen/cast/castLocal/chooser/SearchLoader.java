/*
 * Runs the movie search on a background thread, using the hosting activity's intent data string as
 * the request URL.
 */
package uk.org.dradafen.cast.castLocal.chooser;

import android.app.Activity;

import androidx.loader.content.AsyncTaskLoader;

import java.util.List;

public final class SearchLoader extends AsyncTaskLoader<List<MovieSearch.SearchResult>>
{
	public final String dataString;
	public final Activity activity;
	public final Activity hostActivity;

	public SearchLoader(Activity activity)
	{
		super(activity);
		dataString =  activity.getIntent().getDataString();
		this.activity = activity;
		hostActivity = activity;
	}

	@Override
	public void onStartLoading()
	{
		// Starts a new search every time loading starts; no earlier result is reused here.
		forceLoad();
	}

	@Override
	public void onStopLoading()
	{
		cancelLoad();
	}

	@Override
	public List<MovieSearch.SearchResult> loadInBackground()
	{
		List<MovieSearch.SearchResult> resultList = null;
		try
		{
			// Any exception, such as a response without a "Search" array, leaves the result null,
			// which the fragment shows as the empty view.
			resultList = MovieSearch.searchMovies(dataString);
		}
		catch (Exception e) {}

		return resultList;
	}
}

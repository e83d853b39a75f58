/*
 * Shows movie search results in a vertical list and returns the picked movie to the calling
 * activity. onViewCreated builds the list and adapter and starts loader 0, whose SearchLoader runs
 * the search. onLoadFinished then hands the list to the adapter and sets the progress and empty
 * views. A row click ends in onMovieSelected, which sets the activity result and finishes the
 * activity.
 */
package uk.org.dradafen.cast.castLocal.chooser;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import uk.org.dradafen.cast.castLocal.CastApplication;
import uk.org.dradafen.cast.castLocal.ptc.R;

public class VideoChooserFragment extends Fragment implements ChooserAdapter.SelectionListener,
		LoaderManager.LoaderCallbacks<List<MovieSearch.SearchResult>>
{

	public ChooserAdapter adapter;
	public RecyclerView recyclerView;
	public View emptyView;
	public View progressIndicator;

	@Override
	public void onResume()
	{
		super.onResume();
		// adapter is created in onViewCreated, which runs before onResume.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		recyclerView = view.findViewById(R.id.list);
		emptyView = view.findViewById(R.id.empty_view);
		progressIndicator = view.findViewById(R.id.progress_indicator);

		requireActivity();
		LinearLayoutManager llm = new LinearLayoutManager(requireActivity());
		llm.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(llm);

		CastApplication application = (CastApplication) requireActivity().getApplication();
		adapter = new ChooserAdapter(this);
		recyclerView.setAdapter(adapter);

		// Loader id 0 is the only loader here, and this fragment receives its callbacks.
		LoaderManager.getInstance(this).initLoader(0, null, this);
	}

	@Override
	public void onLoadFinished(Loader<List<MovieSearch.SearchResult>> loader, List<MovieSearch.SearchResult> data)
	{
		adapter.items = data;
		adapter.notifyDataSetChanged();
		int visibility = View.GONE;
		progressIndicator.setVisibility(visibility);
		// One check covers both a failed search (null) and a search with no matches; either one
		// makes the empty view VISIBLE.
		visibility = (data == null || data.isEmpty()) ? View.VISIBLE : View.GONE;
		emptyView.setVisibility(visibility);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_choose_movie_desc, container, false);
	}

	@Override
	public Loader<List<MovieSearch.SearchResult>> onCreateLoader(int id, Bundle args)
	{
		return new SearchLoader(requireActivity());
	}

	@Override
	public void onLoaderReset(Loader<List<MovieSearch.SearchResult>> loader)
	{
		// Drops the data from the reset loader so the adapter shows zero rows.
		adapter.items = null;
		adapter.notifyDataSetChanged();
	}

	public void onMovieSelected(View sender, MovieSearch.SearchResult item)
	{
		// Clicks whose sender is an ImageButton are ignored; any other view returns the item's
		// "imdbID" and "Title" extras with result code 1 and closes the activity.
		if (!(sender instanceof ImageButton))
		{
			Intent result = new Intent();
			result.putExtra("imdbID", item.imdbId);
			result.putExtra("Title", item.title);
			requireActivity().setResult(1, result);
			requireActivity().finish();
		}
	}

}

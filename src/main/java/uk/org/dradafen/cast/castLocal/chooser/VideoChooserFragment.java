package uk.org.dradafen.cast.castLocal.chooser;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import uk.org.dradafen.cast.castLocal.CastApplication;
import uk.org.dradafen.cast.castLocal.ptc.R;

/**
 * Shows the search results as a list; a row click can return the chosen title to the hosting
 * activity as its result.
 */
public class VideoChooserFragment extends Fragment implements ChooserAdapter.SelectionListener,
		w0.a_2.a_3<List<MovieSearch.SearchResult>>
{

	public ChooserAdapter adapter;
	public RecyclerView recyclerView;
	public View emptyView;
	public View progressIndicator;

	@Override
	public void T()
	{
		super.T();
		// Rebinds every row so the list shows the current items.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void X(View view)
	{
		recyclerView = N.findViewById(R.id.list);
		emptyView = N.findViewById(R.id.empty_view);
		progressIndicator = N.findViewById(R.id.progress_indicator);

		r();
		LinearLayoutManager llm = new LinearLayoutManager(1);
		llm.y1(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(llm);

		CastApplication application = (CastApplication) r().getApplication();
		adapter = new ChooserAdapter(this);
		recyclerView.setAdapter(adapter);

		w0.a_2.b(this).c(this);
	}

	@Override
	public void j(Object o)
	{
		List<MovieSearch.SearchResult> data = (List<MovieSearch.SearchResult>) o;
		adapter.items = data;
		int visibility = View.GONE;
		progressIndicator.setVisibility(visibility);
		// A failed search gives null and no matches gives an empty list. Both hide the progress
		// indicator and show the empty view.
		visibility = (data == null || data.isEmpty()) ? View.VISIBLE : View.GONE;
		emptyView.setVisibility(visibility);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_choose_movie_desc, container, false);
	}

	@Override
	public x0.b_2<List<MovieSearch.SearchResult>> g()
	{
		return new SearchLoader(r());
	}

	@Override
	public void h()
	{
		// With no list, the adapter reports zero rows.
		adapter.items = null;
	}

	/**
	 * Clicks from an ImageButton are ignored. Any other sender returns the row's imdbID and Title
	 * with result code 1 and closes the activity.
	 */
	public void onMovieSelected(View sender, MovieSearch.SearchResult adapterSearchItem)
	{
		if (!(sender instanceof ImageButton))
		{
			Intent result = new Intent();
			result.putExtra("imdbID", adapterSearchItem.imdbId);
			result.putExtra("Title", adapterSearchItem.title);
			r().setResult(1, result);
			r().finish();
		}
	}

}

/*
 * Forwards a click on a row's text area, with its search result, to the fragment behind the
 * adapter's listener.
 */
package uk.org.dradafen.cast.castLocal.chooser;

import android.view.View;

public final class TitleClickListener implements View.OnClickListener
{
	public final ChooserAdapter adapter;
	public final MovieSearch.SearchResult result;
	public final int position;

	public TitleClickListener(ChooserAdapter adapter, MovieSearch.SearchResult result, int position)
	{
		this.adapter = adapter;
		this.result = result;
		this.position = position;
	}

	@Override
	public void onClick(View v)
	{
		// The listener must be a VideoChooserFragment, or this cast throws ClassCastException.
		ChooserAdapter.SelectionListener listener = adapter.listener;
		((VideoChooserFragment) listener).onMovieSelected( v, result );
	}

}

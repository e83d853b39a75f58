/*
 * Forwards a tap on a row's download button to the adapter's host, cast to MovieListFragment, with
 * the row's movie and position.
 */
package cast.bridge;

import android.view.View;

public final class DownloadClickListener implements View.OnClickListener {
    public final MovieListAdapter adapter;
    public final MovieItem item;
    public final MovieListAdapter.MovieViewHolder holder;

    /**
     * The position is read at tap time, not at bind time, so it follows later moves of the row.
     */
    @Override
    public void onClick(View view)
    {
        ((MovieListFragment) adapter.host).onMovieAction(view, item, holder.getBindingAdapterPosition());
    }

    public DownloadClickListener(MovieListAdapter adapter, MovieItem item,
            MovieListAdapter.MovieViewHolder holder) {
        this.adapter = adapter;
        this.item = item;
        this.holder = holder;
    }
}

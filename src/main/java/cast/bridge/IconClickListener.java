/*
 * Forwards a tap on a row's thumbnail to the adapter's host, cast to MovieListFragment, with the
 * row's movie and position; any other host type throws ClassCastException.
 */
package cast.bridge;

import android.view.View;

public final class IconClickListener implements View.OnClickListener {
    public final MovieListAdapter adapter;
    public final MovieItem item;
    public final MovieListAdapter.MovieViewHolder holder;

    /**
     * getBindingAdapterPosition can return NO_POSITION (-1) while the row is being removed.
     */
    @Override
    public void onClick(View view)
    {
        ((MovieListFragment) adapter.host).onMovieAction(view, item, holder.getBindingAdapterPosition());
    }

    public IconClickListener(MovieListAdapter adapter, MovieItem item,
            MovieListAdapter.MovieViewHolder holder) {
        this.adapter = adapter;
        this.item = item;
        this.holder = holder;
    }
}

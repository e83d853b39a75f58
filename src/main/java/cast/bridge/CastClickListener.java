package cast.bridge;

import android.view.View;

/**
 * Cast button click (action_cast), which offers the renderers. Requires host to be a
 * MovieListFragment.
 */
public final class CastClickListener implements View.OnClickListener {
    public final MovieListAdapter adapter;
    public final MovieItem item;
    public final MovieListAdapter.MovieViewHolder holder;

    @Override
    public void onClick(View view)
    {
        ((MovieListFragment) adapter.host).onMovieAction(view, item, holder.getBindingAdapterPosition());
    }

    public CastClickListener(MovieListAdapter adapter, MovieItem item,
            MovieListAdapter.MovieViewHolder holder) {
        this.adapter = adapter;
        this.item = item;
        this.holder = holder;
    }
}

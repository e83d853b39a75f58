package cast.bridge;

import android.view.View;

/**
 * Play slot click; the holder's playButton is the action_cast view. Requires host to be a
 * MovieListFragment.
 */
public final class PlayClickListener implements View.OnClickListener {
    public final MovieListAdapter adapter;
    public final MovieItem item;
    public final MovieListAdapter.MovieViewHolder holder;

    @Override
    public void onClick(View view)
    {
        ((MovieListFragment) adapter.host).onMovieAction(view, item, holder.getBindingAdapterPosition());
    }

    public PlayClickListener(MovieListAdapter adapter, MovieItem item,
            MovieListAdapter.MovieViewHolder holder) {
        this.adapter = adapter;
        this.item = item;
        this.holder = holder;
    }
}

package cast.bridge;

/**
 * Runs on the adapter's handler thread; skips the notification if the list was replaced after
 * posting.
 */
public final class NotifyItemRunnable implements Runnable {
    public final MovieListAdapter.UpdateRequest request;
    public final int position;

    @Override
    public void run()
    {
        boolean same = (request.movies == request.adapter.movies);
        if (same)
        {
            request.adapter.notifyItemChanged(position);
        }
    }

    public NotifyItemRunnable(MovieListAdapter.UpdateRequest r, int p) {
        this.request = r;
        this.position = p;
    }

}

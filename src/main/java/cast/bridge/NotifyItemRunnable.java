/*
 * Refreshes one adapter row on the Handler's thread, but only while the adapter still holds the
 * same list object the update was queued for.
 */
package cast.bridge;

public final class NotifyItemRunnable implements Runnable {
    public final MovieListAdapter.UpdateRequest request;
    public final int position;

    @Override
    public void run()
    {
        if (request.movies == request.adapter.movies)
        {
            request.adapter.notifyItemChanged(position);
        }
    }

    public NotifyItemRunnable(MovieListAdapter.UpdateRequest request, int position) {
        this.request = request;
        this.position = position;
    }

}

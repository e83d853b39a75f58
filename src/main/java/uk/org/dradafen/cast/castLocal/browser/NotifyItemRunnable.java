package uk.org.dradafen.cast.castLocal.browser;

public final class NotifyItemRunnable implements Runnable {
    public final VideoListAdapter.LoadRequest request;
    public final int position;

    public final void run() {
        VideoListAdapter adapter = this.request.adapter;
        // Checked again on the handler thread, because setItems may have swapped the list after
        // this was posted. Updates for a stale list are dropped.
        boolean test = this.request.mediaInfos == adapter.items;

        if(test) {
            int itemPosition = this.position;
            adapter.notifyItemChanged(itemPosition);
        }

    }

    public NotifyItemRunnable(VideoListAdapter.LoadRequest request, int position) {
        this.request = request;
        this.position = position;
    }
}

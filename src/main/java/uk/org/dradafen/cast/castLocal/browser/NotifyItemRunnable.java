/*
 * Posted through the adapter's handler by the background thumbnail loader to refresh a single row
 * once that row's thumbnails are attached.
 */
package uk.org.dradafen.cast.castLocal.browser;

public final class NotifyItemRunnable implements Runnable {
    public final VideoListAdapter.LoadRequest request;
    public final int position;

    public final void run() {
        VideoListAdapter adapter = this.request.adapter;
        // Identity comparison: if the adapter now holds a different list, even one with equal
        // content, the stored position is stale and is ignored.
        boolean listCurrent = this.request.mediaInfos == adapter.items;

        if(listCurrent) {
            adapter.notifyItemChanged(this.position);
        }

    }

    public NotifyItemRunnable(VideoListAdapter.LoadRequest request, int position) {
        this.request = request;
        this.position = position;
    }
}

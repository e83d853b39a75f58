/*
 * Starts a library scan on the target fragment with a LibraryScanTask created as an inner instance
 * of the source fragment.
 */
package uk.org.dradafen.cast.castLocal.browser;

public final class VideoListRunnable implements Runnable {
    public final VideoBrowserFragment source;
    public final VideoBrowserFragment target;

    public VideoListRunnable(VideoBrowserFragment source, VideoBrowserFragment target) {
        this.source = source;
        this.target = target;
    }

    public final void run() {
        // requireContext throws IllegalStateException if the source fragment is not attached when
        // this runs.
        VideoBrowserFragment.LibraryScanTask task = this.source.new LibraryScanTask(
                this.source.requireContext(), false, this.source);
        this.target.startScan(task);
    }
}

/*
 * Sends a click on a row's menu button, which is visible only while casting, to the host fragment.
 */
package uk.org.dradafen.cast.castLocal.browser;

import android.view.View;

import com.google.android.gms.cast.MediaInfo;

public final class MenuClickListener implements View.OnClickListener {
    public final VideoListAdapter adapter;
    public final MediaInfo info;
    public final VideoListAdapter.VideoViewHolder holder;

    public MenuClickListener(VideoListAdapter adapter, MediaInfo info, VideoListAdapter.VideoViewHolder holder) {
        this.adapter = adapter;
        this.info = info;
        this.holder = holder;
    }

    /**
     * Every row listener makes this same call; the view argument is what lets onItemClick pick the
     * action.
     */
    public final void onClick(View v) {
        ((VideoBrowserFragment)this.adapter.host).onItemClick(v, this.info, this.holder.getBindingAdapterPosition());
    }
}

/*
 * Builds a popup menu on long click listing the activity's audio tracks, and on a pick selects
 * that track in the player and records its list position in the activity's selectedAudioTrack.
 * Each menu item is paired with a TrackMenuEntry so the click handler can map the chosen item back
 * to a track index and position.
 */
package uk.org.dradafen.cast.castLocal.mediaplayer;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;

/**
 * Long click listener that offers a menu of the audio tracks.
 */
public final class AudioMenuLongClickListener implements View.OnLongClickListener {

    public final LocalPlayerActivity activity;

    public AudioMenuLongClickListener(LocalPlayerActivity activity) {
        this.activity = activity;
    }

    /*
     * Long click on the audio button
     * brings up a menu of available audio tracks
     */
    @Override
    public boolean onLongClick(View view) {
        // Nothing happens with no player or with fewer than two audio tracks, since there is
        // nothing to choose between.
        if (activity.mediaPlayer != null && activity.audioTracks.size() > 1) {
            PopupMenu popupMenu = new PopupMenu(activity, activity.audioButton);
            final ArrayList<TrackMenuEntry> entries = new ArrayList<TrackMenuEntry>();
            final Menu menu = popupMenu.getMenu();
            int idx = 0;
            for (LocalPlayerActivity.TrackInfoHolder trackInfo : activity.audioTracks) {
                String target = String.format("%1d : %2s", trackInfo.trackIndex, trackInfo.language);
                TrackMenuEntry entry = new TrackMenuEntry();
                entry.trackIndex = trackInfo.trackIndex;
                // position is the index into audioTracks, distinct from trackIndex, which is the
                // player's own track number.
                entry.position = idx;
                idx++;
                entry.menuItem = menu.add(0, Menu.NONE, Menu.NONE, target);
                entries.add(entry);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    for (TrackMenuEntry trackEntry : entries) {
                        // Items are matched by identity against the ones returned from menu.add.
                        if (trackEntry.menuItem == menuItem) {
                            activity.mediaPlayer.selectTrack(trackEntry.trackIndex);
                            activity.selectedAudioTrack = trackEntry.position;
                        }
                    }
                    return false;
                }
            });
            popupMenu.show();
        }
        return false;
    }
}

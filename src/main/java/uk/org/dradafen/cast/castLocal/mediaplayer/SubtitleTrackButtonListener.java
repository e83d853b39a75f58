/*
 * Advances the activity's selected subtitle index on each click and selects the matching subtitle
 * track in the player.
 */
package uk.org.dradafen.cast.castLocal.mediaplayer;

import android.view.View;

/**
 * Click listener that steps through the subtitle tracks.
 */
public final class SubtitleTrackButtonListener implements View.OnClickListener {

    public final LocalPlayerActivity activity;

    public SubtitleTrackButtonListener(LocalPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (activity.mediaPlayer != null && activity.subtitleTracks.size() > 0) {
            // With two subtitle tracks, a value of 0 becomes 1 and picks track 1; a value of 1
            // becomes 2, which is out of range, so track 0 is selected.
            activity.selectedSubtitleTrack = activity.selectedSubtitleTrack % (activity.subtitleTracks.size() + 1) + 1;
            if (activity.selectedSubtitleTrack >= activity.subtitleTracks.size()) {
                activity.mediaPlayer.selectTrack(activity.subtitleTracks.get(0).trackIndex);
                activity.selectedAudioTrack = 0;
            } else {
                activity.mediaPlayer.selectTrack(activity.subtitleTracks.get(activity.selectedSubtitleTrack).trackIndex);
            }
        }
    }
}

package uk.org.dradafen.cast.castLocal.mediaplayer;

import android.view.View;
import android.widget.Toast;

/**
 * Click listener that steps to the next audio track and shows it in a toast.
 */
public final class AudioTrackButtonListener implements View.OnClickListener {

    public final LocalPlayerActivity activity;

    public AudioTrackButtonListener(LocalPlayerActivity activity) {
        this.activity = activity;
    }

    /*
     * Button click to change the audio track being played.
     */
    @Override
    public void onClick(View view) {
        if (activity.mediaPlayer != null && activity.audioTracks.size() > 1) {
            // Wraps to the start; with 3 tracks the value goes 0, 1, 2, 0. It indexes audioTracks,
            // not the player's track array.
            activity.selectedAudioTrack = (activity.selectedAudioTrack + 1) % activity.audioTracks.size();
            activity.mediaPlayer.selectTrack(activity.audioTracks.get(activity.selectedAudioTrack).trackIndex);
            // The toast shows the player track index and language, padded to widths 1 and 2.
            String target = String.format("%1d : %2s", activity.audioTracks.get(activity.selectedAudioTrack).trackIndex,
                    activity.audioTracks.get(activity.selectedAudioTrack).language);
            Toast.makeText(
                    activity,
                    target, Toast.LENGTH_SHORT)
                    .show();
        }
    }
}

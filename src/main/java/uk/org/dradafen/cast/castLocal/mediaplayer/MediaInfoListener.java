/*
 * Rebuilds the activity's audio and subtitle track lists from the player each time an info event
 * arrives, runs any start action queued for the first rendered video frame, and shows or hides the
 * track buttons to match. It also stores the reporting player on the activity, which the track
 * button listeners check for null before acting. The lists are replaced rather than appended to,
 * so they reflect the latest call to getTrackInfo.
 */
package uk.org.dradafen.cast.castLocal.mediaplayer;

import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;

import uk.org.dradafen.cast.castLocal.ptc.R;

import app.media.MediaUtils;

/**
 * Info listener that collects the audio and subtitle tracks of the player
 * and shows the track buttons when there is more than one to choose from.
 */
public final class MediaInfoListener implements MediaPlayer.OnInfoListener {

    public final LocalPlayerActivity activity;

    public MediaInfoListener(LocalPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onInfo(MediaPlayer player, int what, int extra) {

        activity.mediaPlayer = player;
        activity.audioTracks = new ArrayList<LocalPlayerActivity.TrackInfoHolder>();
        activity.subtitleTracks = new ArrayList<LocalPlayerActivity.TrackInfoHolder>();
        MediaPlayer.TrackInfo trackInfoArray[] = null;
        int duration = 0;
        // If getTrackInfo throws a RuntimeException, trackInfoArray stays null, both lists stay
        // empty and both buttons end up hidden; a failing duration read only leaves duration at
        // zero.
        try {
            trackInfoArray = player.getTrackInfo();
            if (activity.playerState == LocalPlayerActivity.PLAYER_STATE_STOPPED_AND_READY
                    || activity.playerState == LocalPlayerActivity.PLAYER_STATE_PLAYING
                    || activity.playerState == LocalPlayerActivity.PLAYER_STATE_STOPPED
                    || activity.playerState == LocalPlayerActivity.PLAYER_STATE_PAUSED) {
                Log.d("LocalPlayerActivity", "getDuration 2");
                player.getDuration();
                duration = player.getDuration();
            }
        } catch (RuntimeException e) {
            // Ignore
        }
        String trackInfo = (trackInfoArray == null) ? "No" : "Yes";
        if (duration < 0) {
            duration = 0;
        }
        String durationFormatted = MediaUtils.formatElapsed(duration);

        Log.d("LocalPlayerActivity", " media Info Listener what = " + what + " trackInfoArray = " + trackInfo + " duration " +
                durationFormatted);

        if (trackInfoArray != null) {
            for (int idx = 0; idx < trackInfoArray.length; idx++) {
                if (trackInfoArray[idx].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    // The holder keeps idx, the position in the player's full track array, which
                    // is the number selectTrack expects.
                    activity.audioTracks.add(new LocalPlayerActivity.TrackInfoHolder(idx, trackInfoArray[idx]));
                } else if (trackInfoArray[idx].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    activity.subtitleTracks.add(new LocalPlayerActivity.TrackInfoHolder(idx, trackInfoArray[idx]));
                }
            }
        }
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            if (activity.pendingStart != null) {
                // The pending action is cleared before it runs so it fires only once even if later
                // render events arrive.
                Runnable runnable = activity.pendingStart;
                activity.pendingStart = null;
                runnable.run();
            }
        }
        // A single track gives nothing to switch to, so the button is shown only for two or more.
        if (activity.audioTracks.size() > 1) {
            activity.audioButton.setVisibility(View.VISIBLE);
        } else {
            activity.audioButton.setVisibility(View.GONE);
        }
        if (activity.subtitleTracks.size() > 1) {
            activity.subtitleButton.setVisibility(View.VISIBLE);
        } else {
            activity.subtitleButton.setVisibility(View.GONE);
        }
        activity.findViewById(R.id.control_bar).invalidate();
        return true;
    }
}

package app.player;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;

import uk.org.dradafen.cast.castLocal.mediaplayer.LocalPlayerActivity;

/**
 * onSessionResumed and onSessionStarted pass the session to updateSession. onSessionStartFailed,
 * onSessionResumeFailed and onSessionEnded call resetPlayer, and the other callbacks
 * do nothing.
 */
public final class CastSessionListener implements SessionManagerListener<CastSession> {
    public final LocalPlayerActivity activity;

    /**
     * The session is stored first, so it is already set when connectCastSession runs.
     */
    public final void updateSession(CastSession session) {
        activity.castSession = session;

        if (activity.mediaInfo != null) {
            // While playing, the video is paused and connectCastSession is called. The early return
            // skips the control and menu refresh below.
            if (activity.currentState == LocalPlayerActivity.CURRENT_STATE_PLAYING) {
                activity.videoView.pause();
                activity.playerState = LocalPlayerActivity.PLAYER_STATE_PAUSED;
                activity.seekBar.getProgress();
                activity.connectCastSession();
                return;
            } else {
                activity.currentState = LocalPlayerActivity.CURRENT_STATE_IDLE;
                activity.setPlaybackMode(LocalPlayerActivity.PLAYBACK_MODE_REMOTE);
            }
        }

        activity.updateControlsForState(activity.currentState);
        activity.invalidateOptionsMenu();
    }

    /**
     * Puts the activity back into local playback in the idle state, then refreshes the controls
     * and the options menu.
     */
    public final void resetPlayer() {
        activity.setPlaybackMode(LocalPlayerActivity.PLAYBACK_MODE_LOCAL);
        activity.currentState = LocalPlayerActivity.CURRENT_STATE_IDLE;
        activity.playbackMode = LocalPlayerActivity.PLAYBACK_MODE_LOCAL;
        activity.updateControlsForState(LocalPlayerActivity.CURRENT_STATE_IDLE);
        activity.invalidateOptionsMenu();
    }

    @Override
    public void onSessionResumed(CastSession session, boolean wasSuspended) {
        updateSession(session);
    }

    @Override
    public void onSessionStartFailed(CastSession session, int error) {
        resetPlayer();
    }

    @Override
    public void onSessionStarting(CastSession session) {
    }

    @Override
    public void onSessionResumeFailed(CastSession session, int error) {
        resetPlayer();
    }

    @Override
    public void onSessionEnded(CastSession session, int error) {
        resetPlayer();
    }

    @Override
    public void onSessionEnding(CastSession session) {
    }

    @Override
    public void onSessionResuming(CastSession session, String sessionId) {
    }

    @Override
    public void onSessionSuspended(CastSession session, int status) {
    }

    @Override
    public void onSessionStarted(CastSession session, String sessionId) {
        updateSession(session);
    }

    public CastSessionListener(LocalPlayerActivity activity) {
        this.activity = activity;
    }
}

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
    public final void updateSession(CastSession request) {
        activity.castSession = request;

        if (activity.mediaInfo != null) {
            // In state 1 the video is paused and connectCastSession is called. The early return
            // skips the control and menu refresh below.
            if (activity.currentState == 1) {
                activity.videoView.pause();
                activity.playerState = 7;
                activity.seekBar.getProgress();
                activity.connectCastSession();
                return;
            } else {
                activity.currentState = 4;
                activity.setPlaybackMode(2);
            }
        }

        activity.updateControlsForState(activity.currentState);
        activity.invalidateOptionsMenu();
    }

    /**
     * Puts the activity back into playback mode 1 and state 4 with playbackMode 1, then refreshes
     * the controls and the options menu.
     */
    public final void resetPlayer() {
        activity.setPlaybackMode(1);
        activity.currentState = 4;
        activity.playbackMode = 1;
        activity.updateControlsForState(4);
        activity.invalidateOptionsMenu();
    }

    @Override
    public void onSessionResumed(CastSession session, boolean wasSuspended) {
        updateSession((CastSession) session);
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
        updateSession((CastSession) session);
    }

    public CastSessionListener(LocalPlayerActivity activity) {
        this.activity = activity;
    }
}

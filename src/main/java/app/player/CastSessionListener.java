package app.player;

import uk.org.dradafen.cast.castLocal.mediaplayer.LocalPlayerActivity;

/**
 * e and n pass the session to updateSession. f, h and i call resetPlayer, and the other callbacks
 * do nothing.
 */
public final class CastSessionListener implements f3.j_2 {
    public final LocalPlayerActivity activity;

    /**
     * The session is stored first, so it is already set when connectCastSession runs.
     */
    public final void updateSession(f3.d request) {
        activity.castSession = request;

        if (activity.castClient != null) {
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
     * Puts the activity back into playback mode 1 and state 4 with targetState 1, then refreshes
     * the controls and the options menu.
     */
    public final void resetPlayer() {
        activity.setPlaybackMode(1);
        activity.currentState = 4;
        activity.targetState = 1;
        activity.updateControlsForState(4);
        activity.invalidateOptionsMenu();
    }

    @Override
    public void e(f3.h_2 session, boolean wasSuspended) {
        updateSession((f3.d) session);
    }

    @Override
    public void f(f3.h_2 session, int error) {
        resetPlayer();
    }

    @Override
    public void g(f3.h_2 session) {
    }

    @Override
    public void h(f3.h_2 session, int error) {
        resetPlayer();
    }

    @Override
    public void i(f3.h_2 session, int error) {
        resetPlayer();
    }

    @Override
    public void j(f3.h_2 session) {
    }

    @Override
    public void k(f3.h_2 session, String sessionId) {
    }

    @Override
    public void l(f3.h_2 session, int status) {
    }

    @Override
    public void n(f3.h_2 session, String sessionId) {
        updateSession((f3.d) session);
    }

    public CastSessionListener(LocalPlayerActivity activity) {
        this.activity = activity;
    }
}

/*
 * Exercises LocalPlayerActivity on a Robolectric device, pressing the toolbar's cast item to
 * switch between local and remote playback. Each test begins with start(), which records the
 * controller so that tearDown can pause, stop and destroy the activity even after a failed
 * assertion. media() builds the launch Intent: a parcelable MediaInfo under "media" and a
 * "shouldStart" flag. The tests then check the playback mode after each press, what opens when
 * casting starts during local play, and that a seek-bar drag reaches the receiver's media client.
 */
package uk.org.dradafen.cast.castLocal.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.dalratec.data.DalratecDatabase;
import uk.org.dradafen.cast.castLocal.PlayServicesShadow;
import uk.org.dradafen.cast.castLocal.expandedcontrols.ExpandedControlsActivity;
import uk.org.dradafen.cast.castLocal.ptc.R;
import uk.org.dradafen.cast.castLocal.upnp.UpnpService;

/** The local player's cast jobs, on a Robolectric device with Play services (PlayServicesShadow). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesShadow.class)
public class LocalPlayerCastTest {
    /**
     * Null until start() runs, which is why tearDown checks it before ending the lifecycle.
     */
    private ActivityController<LocalPlayerActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Clears the static database singleton so that no database object from this test's
        // application carries into the next test.
        DalratecDatabase.instance = null;
    }

    /**
     * start() passes false, which leaves local playback to the test; the seek test sends a second
     * intent with true.
     */
    private static Intent media(boolean shouldStart) throws Exception {
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        metadata.putString(MediaMetadata.KEY_TITLE, "Movie");
        MediaInfo info = new MediaInfo.Builder("http://127.0.0.1:8181/movie.mp4")
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(metadata)
                .setCustomData(new JSONObject().put("title", "Movie"))
                .build();
        // The MediaInfo extra crosses the Intent through writeToParcel and CREATOR, and the custom
        // data travels as its JSON string.
        return new Intent(RuntimeEnvironment.getApplication(), LocalPlayerActivity.class)
                .putExtra("media", info).putExtra("shouldStart", shouldStart);
    }

    /**
     * declareComponentUnbindable makes Robolectric's bindService refuse UpnpService, so the
     * activity runs without that service.
     */
    private LocalPlayerActivity start() throws Exception {
        // UPnP plays no part here: its service is left unbound.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), UpnpService.class));
        // setup() runs create, start, postCreate, resume and makes the activity visible; the idle
        // that follows runs whatever those steps posted to the main looper.
        controller = Robolectric.buildActivity(LocalPlayerActivity.class, media(false)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Presses the cast button in the player's toolbar: connects, or disconnects. */
    private static void pressCast(LocalPlayerActivity activity) {
        // performIdentifierAction fires the item's action as a tap would, and the idle lets the
        // session callbacks posted to the main looper finish before the caller asserts.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.media_route_menu_item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theSessionSwitchesThePlayerToRemoteAndBack() throws Exception {
        LocalPlayerActivity activity = start();
        assertEquals(LocalPlayerActivity.PLAYBACK_MODE_LOCAL, activity.playbackMode);

        // The first press connects a session, which switches the mode to remote; the second press
        // disconnects and switches it back.
        pressCast(activity);
        assertEquals(LocalPlayerActivity.PLAYBACK_MODE_REMOTE, activity.playbackMode);

        pressCast(activity);
        assertEquals(LocalPlayerActivity.PLAYBACK_MODE_LOCAL, activity.playbackMode);
    }

    @Test
    public void castingWhilePlayingOpensTheExpandedControlsAndStaysLockedUnpaid() throws Exception {
        LocalPlayerActivity activity = start();
        // Starts local playback first, so the cast that follows takes over a playing item.
        activity.playCircleButton.performClick();
        assertEquals(LocalPlayerActivity.CURRENT_STATE_PLAYING, activity.currentState);

        pressCast(activity);
        // Casting pauses the local player and starts ExpandedControlsActivity. The toast matches
        // the "locked" message that MenuController.attach shows while playback is unpaid.
        assertEquals(LocalPlayerActivity.PLAYER_STATE_PAUSED, activity.playerState);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExpandedControlsActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("locked"));

        // Builds the started activity from the exact Intent that was recorded, so it receives the
        // same extras.
        ExpandedControlsActivity expanded = Robolectric.buildActivity(ExpandedControlsActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The toolbar is taken as the first child of the content view; the test requires that it
        // carries the cast item.
        Toolbar bar = (Toolbar) ((ViewGroup) expanded.findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(bar.getMenu().findItem(R.id.media_route_menu_item));
    }

    @Test
    public void theSeekBarSeeksTheReceiverWhilePlayingRemotely() throws Exception {
        LocalPlayerActivity activity = start();
        pressCast(activity);
        // A new intent with shouldStart true loads the media into the remote session that the
        // press opened.
        controller.newIntent(media(true));
        shadowOf(Looper.getMainLooper()).idle();

        SeekBar seekBar = activity.seekBar;
        // Robolectric's shadow exposes the listener the activity installed, so the test can play a
        // drag by hand: start, change, stop.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        seekBar.setMax(100000);
        listener.onStartTrackingTouch(seekBar);
        // With a max of 100000 and progress 42000, the test expects the receiver at 42000, meaning
        // the progress is sent as the position without scaling.
        seekBar.setProgress(42000);
        listener.onStopTrackingTouch(seekBar);
        assertEquals(42000, activity.castSession.getRemoteMediaClient().getApproximateStreamPosition());
    }
}

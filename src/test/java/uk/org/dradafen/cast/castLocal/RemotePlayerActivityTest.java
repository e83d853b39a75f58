package uk.org.dradafen.cast.castLocal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.TestHelper.pick;
import static testutil.TestHelper.waitFor;

import android.app.Application;
import android.content.Intent;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.google.android.gms.cast.MediaInfo;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.avtransport.AVTransportErrorCode;
import org.jupnp.support.avtransport.AVTransportException;
import org.jupnp.support.model.TransportState;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import app.dalratec.data.DalratecDatabase;
import app.media.MediaUtils;
import standins.upnp.StandInDevices;
import standins.upnp.StandInRenderer;
import testutil.TestHelper.StandIns;
import uk.org.dradafen.cast.castLocal.ScrubberView.ScrubberView;
import uk.org.dradafen.cast.castLocal.mediaplayer.LocalPlayerActivity;
import uk.org.dradafen.cast.castLocal.ptc.R;
import uk.org.dradafen.cast.castLocal.upnp.UpnpMediaController;
import uk.org.dradafen.cast.castLocal.upnp.UpnpMediaHelper;
import uk.org.dradafen.cast.castLocal.upnp.UpnpXmlParser;

/** The remote player (issue 9) against the stand-in renderers on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class RemotePlayerActivityTest {
    /**
     * The AVTransport instance every call here addresses.
     */
    static final UnsignedIntegerFourBytes ID = new UnsignedIntegerFourBytes(0);
    /**
     * The media URL stored on the renderers; tests compare it back as a renderer's current URI,
     * e.g. after a move.
     */
    static final String URL = "http://127.0.0.1:1/Film.mp4";
    /**
     * Carries a 0:10:00 duration, which the player shows as "10:00" in endText.
     */
    static final String DIDL = didl("Film", URL);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    StandIns upnp;
    StandInDevices standIns;
    StandInRenderer first;
    ActivityController<RemotePlayerActivity> activity;

    /**
     * Builds DIDL-Lite with one title and one http-get video/mp4 resource. Title and url are
     * pasted in as they are, so they must not contain XML markup characters.
     */
    static String didl(String title, String url) {
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                + "<item><dc:title>" + title + "</dc:title><res duration=\"0:10:00\" protocolInfo=\"http-get:*:video/mp4:*\">"
                + url + "</res></item></DIDL-Lite>";
    }

    /**
     * This UDN string is what the activity gets in its "udn" extra and what player.player.udn
     * holds after a move.
     */
    static String udn(LocalDevice device) {
        return device.getIdentity().getUdn().getIdentifierString();
    }

    @Before
    public void startStandIns() throws Exception {
        // Only the file's presence in the served folder matters; its content is zeros.
        Files.write(new File(folder.getRoot(), "Film.mp4").toPath(), new byte[1000]);
        upnp = new StandIns(folder.getRoot());
        standIns = upnp.devices;
        first = StandInDevices.state(standIns.renderer);
        // Speed "1" is normal play, so the renderer is already PLAYING when the activity connects,
        // as shouldStart expects.
        first.setAVTransportURI(ID, URL, DIDL);
        first.play(ID, "1");
    }

    /** Opens the remote player on the first renderer, with the UPnP service on the stand-ins and the given renderers. */
    RemotePlayerActivity open(LocalDevice... more) throws Exception {
        // Publishes any extra renderers alongside the default devices.
        upnp.start(more);
        Application app = RuntimeEnvironment.getApplication();
        // The extras match those the local player sends, as checked in the first test: the DIDL,
        // the resource URL, the target UDN and name, the title, seek support, autostart and a
        // position of 0 ms.
        Intent intent = new Intent(app, RemotePlayerActivity.class)
                .putExtra("media", DIDL).putExtra("resource", URL).putExtra("udn", udn(standIns.renderer))
                .putExtra("friendlyName", StandInDevices.RENDERER_NAME).putExtra("title", "Film")
                .putExtra("canSeek", true).putExtra("shouldStart", true).putExtra("position", 0);
        activity = Robolectric.buildActivity(RemotePlayerActivity.class, intent).setup();
        // Returns only after the controller has seen the renderer playing, so every test begins
        // from the same state.
        waitFor(() -> activity.get().player.isPlaying());
        return activity.get();
    }

    @After
    public void stopAll() throws Exception {
        try {
            if (activity != null) {
                // Released before destroy, so no tick runs against the renderers while they are
                // stopped below.
                activity.get().playbackController.release(); // the 1-second timer
                activity.pause().stop().destroy();
            }
            if (upnp != null) {
                upnp.stop();
            }
        } finally {
            DalratecDatabase.instance = null; // LocalPlayerActivity's MediaInfoTask opens it
            Glide.tearDown();
        }
    }

    /**
     * Wraps the checked exception as unchecked, so the helper can be called inside waitFor lambdas
     * and assertions.
     */
    static TransportState state(StandInRenderer renderer) {
        try {
            return renderer.getTransportInfo(ID).getCurrentTransportState();
        } catch (AVTransportException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The renderer's elapsed track time, in whole seconds.
     */
    static long seconds(StandInRenderer renderer) {
        try {
            return renderer.getPositionInfo(ID).getTrackElapsedSeconds();
        } catch (AVTransportException e) {
            throw new IllegalStateException(e);
        }
    }

    static String text(RemotePlayerActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    /**
     * Matches whole messages logged under the controller's tag, which lets a test wait for a step
     * such as "Re-seek finished".
     */
    static boolean logged(String message) {
        return ShadowLog.getLogsForTag("UpnpMediaController").stream().anyMatch(l -> l.msg.equals(message));
    }

    @Test
    public void localPlayerSendsTheServedFileToARendererAndOpensTheRemotePlayer() throws Exception {
        // Stopped first, so only the cast from the local player can make it PLAYING again.
        first.stop(ID);
        File film = new File(folder.getRoot(), "Film.mp4");
        // No extra devices: the default renderer is the only one the finder should list.
        upnp.start();
        CastApplication app = (CastApplication) RuntimeEnvironment.getApplication();
        waitFor(() -> app.webServer != null); // the served URL takes its port: 8181 until then
        // granted: a pending request would hold a SyncTask, and with it every AsyncTask after it
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<LocalPlayerActivity> local = Robolectric.buildActivity(LocalPlayerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(film), app, LocalPlayerActivity.class)).setup();
        try {
            LocalPlayerActivity player = local.get();
            // The shadow reports a duration the empty file lacks. Seeking to 30000 ms gives the
            // position the renderer must start from, checked as at least 30 s below.
            shadowOf(player.videoView).setDuration(150000); // under an hour: the DIDL says "02:30"
            player.videoView.seekTo(30000);
            waitFor(() -> player.deviceFinder.getDevices().size() == 1);
            // Opens the renderer picker; pick chooses the entry by its name.
            player.castUpnpButton.performClick();
            pick(StandInDevices.RENDERER_NAME);
            Intent[] started = new Intent[1];
            // Drains every activity started so far and keeps the RemotePlayerActivity intent,
            // retrying until one appears.
            waitFor(() -> {
                for (Intent next; (next = shadowOf(player).getNextStartedActivity()) != null; ) {
                    if (next.getComponent() != null && next.getComponent().getClassName().equals(RemotePlayerActivity.class.getName())) {
                        started[0] = next;
                    }
                }
                return started[0] != null;
            });
            Intent remote = started[0];
            // The resource must be the app's web server on the device's local address and bound
            // port, with the file name as its path.
            String served = "http://" + MediaUtils.getLocalHostAddress() + ":" + app.getServerPort()
                    + "/Film.mp4";
            assertEquals(served, remote.getStringExtra("resource"));
            assertEquals(udn(standIns.renderer), remote.getStringExtra("udn"));
            assertEquals(StandInDevices.RENDERER_NAME, remote.getStringExtra("friendlyName"));
            assertEquals(player.titleText.getText().toString(), remote.getExtras().getString("title"));
            assertTrue(remote.getBooleanExtra("canSeek", false));
            // The renderer holds the same URI and metadata the intent carries, and that DIDL's
            // http-get resource is the served URL.
            assertEquals(served, first.getMediaInfo(ID).getCurrentURI());
            assertEquals(remote.getStringExtra("media"), first.getMediaInfo(ID).getCurrentURIMetaData());
            assertEquals(served, UpnpXmlParser.parseDidl(remote.getStringExtra("media")).resources.findUrlByProtocol("http-get"));
            assertEquals(TransportState.PLAYING, state(first));
            assertTrue(seconds(first) >= 30);

            // The remote player opens on the very intent the local player sent.
            activity = Robolectric.buildActivity(RemotePlayerActivity.class, remote).setup();
            RemotePlayerActivity remotePlayer = activity.get();
            waitFor(() -> text(remotePlayer, R.id.endText).equals("02:30"));
            SeekBar seekBar = remotePlayer.findViewById(R.id.seekBar);
            // Progress is in milliseconds, so 100000 is 100 s. Calling onStopTrackingTouch sends
            // the seek the way a finished drag would.
            seekBar.setProgress(100000);
            shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
            waitFor(() -> seconds(first) >= 100);
        } finally {
            // The local player is destroyed here even if an assertion fails; stopAll handles the
            // remote one.
            local.pause().stop().destroy();
        }
    }

    @Test
    public void showsLabelsEachSecondPlaysPausesAndCloses() throws Exception {
        RemotePlayerActivity player = open();
        waitFor(() -> text(player, R.id.endText).equals("10:00") && text(player, R.id.media_name).equals("Film"));
        assertEquals(StandInDevices.RENDERER_NAME, text(player, R.id.remoteName));
        waitFor(() -> !text(player, R.id.startText).equals("00:00")); // the renderer's clock, read each second

        // Play/pause toggles the renderer first, and the controller's state follows it.
        player.findViewById(R.id.play_pause).performClick();
        waitFor(() -> state(first) == TransportState.PAUSED_PLAYBACK);
        waitFor(() -> !player.player.isPlaying()); // told by the LastChange event
        player.findViewById(R.id.play_pause).performClick();
        waitFor(() -> state(first) == TransportState.PLAYING);
        long played = System.currentTimeMillis();
        waitFor(() -> player.player.isPlaying()); // told by its event too, soon after the pause's, not by the 20 s poll
        assertTrue(System.currentTimeMillis() - played < 5000);

        // Kept before close, because close sets player.player to null.
        UpnpMediaController controller = player.player;
        player.findViewById(R.id.button_close).performClick();
        // Closing drops the controller, the update timer and the controller's proxy holder.
        assertNull(player.player);
        assertNull(player.playbackController.updateTimer);
        assertNull(controller.proxyHolder);
        player.findViewById(R.id.play_pause).performClick(); // after close: nothing, and no throw
    }

    @Test
    public void seekBarAndScrubberSeekTheRenderer() throws Exception {
        RemotePlayerActivity player = open();
        waitFor(() -> text(player, R.id.endText).equals("10:00"));
        SeekBar seekBar = player.findViewById(R.id.seekBar);
        // 120000 ms puts the renderer at 2 minutes.
        seekBar.setProgress(120000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        waitFor(() -> seconds(first) >= 120);

        ScrubberView scrubber = player.findViewById(R.id.scrubBar);
        // Starting a scrub pauses the renderer.
        scrubber.onStartTrackingTouch(scrubber);
        waitFor(() -> state(first) == TransportState.PAUSED_PLAYBACK);
        scrubber.setProgress(200); // full right: about 4 s further every 200 ms
        // Going from 120 s to 135 s takes at least 15 s, about four 200 ms steps at full right.
        waitFor(() -> seconds(first) >= 135);
        // Back to 100, half of the 200 used above, before letting go.
        scrubber.setProgress(100);
        // Letting go resumes play.
        scrubber.onStopTrackingTouch(scrubber);
        waitFor(() -> state(first) == TransportState.PLAYING);
    }

    @Test
    public void movesPlaybackToAnotherRendererFromThePopup() throws Exception {
        // An idle second renderer is added before open(), so both are published together.
        StandInRenderer second = new StandInRenderer();
        LocalDevice secondDevice = standIns.addRenderer("Second", second);
        RemotePlayerActivity player = open(secondDevice);
        waitFor(() -> player.player.deviceList.getDevices().size() == 2);
        // Tapping the renderer name opens the popup of devices.
        player.findViewById(R.id.remoteName).performClick();
        pick("Second");
        waitFor(() -> logged("Re-seek finished"));
        // The old renderer is paused, not stopped; the new one plays the same URL and DIDL, and
        // the controller now targets its UDN.
        assertEquals(TransportState.PAUSED_PLAYBACK, state(first));
        assertEquals(TransportState.PLAYING, state(second));
        assertEquals(URL, second.getMediaInfo(ID).getCurrentURI());
        assertEquals(DIDL, second.getMediaInfo(ID).getCurrentURIMetaData());
        assertEquals(udn(secondDevice), player.player.udn);
        waitFor(() -> text(player, R.id.remoteName).equals("Second"));
    }

    @Test
    public void aRendererAlreadyPlayingAsksAndAttachKeepsWhatItPlays() throws Exception {
        StandInRenderer second = new StandInRenderer();
        LocalDevice secondDevice = standIns.addRenderer("Second", second);
        String other = "http://127.0.0.1:1/Other.mp4";
        // The second renderer already plays another film, so choosing it brings up the
        // already-playing question.
        second.setAVTransportURI(ID, other, didl("Other", other));
        second.play(ID, "1");
        RemotePlayerActivity player = open(secondDevice);
        waitFor(() -> player.player.deviceList.getDevices().size() == 2);
        player.findViewById(R.id.remoteName).performClick();
        pick("Second");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(player.getString(R.string.already_playing), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // attach

        // Attaching takes over what the second renderer plays, its title and URI, and pauses the
        // first renderer.
        waitFor(() -> text(player, R.id.media_name).equals("Other") && text(player, R.id.remoteName).equals("Second"));
        assertEquals(TransportState.PAUSED_PLAYBACK, state(first));
        assertEquals(TransportState.PLAYING, state(second));
        assertEquals(other, second.getMediaInfo(ID).getCurrentURI());
        assertEquals(other, player.player.currentUri);
    }

    @Test
    public void localPlayReopensTheLocalPlayerAtTheRenderersPosition() throws Exception {
        // Puts the renderer at one minute before the player opens, so the handed-back position is
        // at least 60000 ms.
        first.seek(ID, "REL_TIME", "0:01:00");
        RemotePlayerActivity player = open();
        waitFor(() -> player.player.position >= 60000);
        // The half second is dropped: 0:01:05.500 gives 65000, not 65500.
        assertEquals(65000, UpnpMediaHelper.parseRelTime("0:01:05.500")); // a renderer's time with a fraction
        player.findViewById(R.id.remoteName).performClick();
        // The local-play entry sits in the same device popup.
        pick(player.getString(R.string.localPlay));
        waitFor(() -> shadowOf(player).peekNextStartedActivity() != null);
        Intent local = shadowOf(player).getNextStartedActivity();
        assertEquals(LocalPlayerActivity.class.getName(), local.getComponent().getClassName());
        // The local player gets the renderer's position, autostart, and the same DIDL and URL. The
        // URL is also carried in the MediaInfo custom data under localContent.
        assertTrue(local.getIntExtra("startPosition", 0) >= 60000);
        assertTrue(local.getBooleanExtra("shouldStart", false));
        assertEquals(DIDL, local.getStringExtra("MediaDIDL"));
        assertEquals(URL, local.getStringExtra("MediaResource"));
        assertEquals(URL, ((MediaInfo) local.getParcelableExtra("media")).getCustomData().getString("localContent"));
        // The renderer is paused once playback returns to the device.
        waitFor(() -> state(first) == TransportState.PAUSED_PLAYBACK);
    }

    @Test
    public void aRendererThatRefusesPlayIsToldAsAMessage() throws Exception {
        // A renderer whose play always throws TRANSITION_NOT_AVAILABLE.
        LocalDevice refusing = standIns.addRenderer("Refusing", new StandInRenderer() {
            @Override
            public void play(UnsignedIntegerFourBytes instanceId, String speed) throws AVTransportException {
                throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "refused");
            }
        });
        RemotePlayerActivity player = open(refusing);
        waitFor(() -> player.player.deviceList.getDevices().size() == 2);
        player.findViewById(R.id.remoteName).performClick();
        pick("Refusing");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The failure reaches the user as a toast that starts with the failed-action text; the
        // full toast text is the assertion message.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast()
                .startsWith(player.getString(R.string.failed_to_perform_action)));
    }

    @Test
    public void aRendererThatRefusesSeekIsStillMadeToPlay() throws Exception {
        // seek always throws SEEKMODE_NOT_SUPPORTED. The move still logs "Re-seek finished" and
        // ends with the renderer PLAYING, so a refused seek does not stop playback.
        StandInRenderer noSeek = new StandInRenderer() {
            @Override
            public void seek(UnsignedIntegerFourBytes instanceId, String unit, String target) throws AVTransportException {
                throw new AVTransportException(AVTransportErrorCode.SEEKMODE_NOT_SUPPORTED, unit);
            }
        };
        RemotePlayerActivity player = open(standIns.addRenderer("No seek", noSeek));
        waitFor(() -> player.player.deviceList.getDevices().size() == 2);
        player.findViewById(R.id.remoteName).performClick();
        pick("No seek");
        waitFor(() -> logged("Re-seek finished"));
        assertEquals(TransportState.PLAYING, state(noSeek));
    }
}

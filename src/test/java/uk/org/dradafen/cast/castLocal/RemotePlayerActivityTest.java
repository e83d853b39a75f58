package uk.org.dradafen.cast.castLocal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.cast.MediaInfo;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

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
import org.openhome.net.controlpoint.CpStack;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import app.media.MediaUtils;
import standins.upnp.StandInDevices;
import standins.upnp.StandInRenderer;
import uk.org.dradafen.cast.castLocal.ScrubberView.ScrubberView;
import uk.org.dradafen.cast.castLocal.mediaplayer.LocalPlayerActivity;
import uk.org.dradafen.cast.castLocal.ptc.R;
import uk.org.dradafen.cast.castLocal.upnp.UpnpMediaController;
import uk.org.dradafen.cast.castLocal.upnp.UpnpMediaHelper;
import uk.org.dradafen.cast.castLocal.upnp.UpnpService;
import uk.org.dradafen.cast.castLocal.upnp.UpnpXmlParser;

/** The remote player (issue 9) against the stand-in renderers on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class RemotePlayerActivityTest {
    static final UnsignedIntegerFourBytes ID = new UnsignedIntegerFourBytes(0);
    static final String URL = "http://127.0.0.1:1/Film.mp4";
    static final String DIDL = didl("Film", URL);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    StandInDevices standIns;
    StandInRenderer first;
    ServiceController<UpnpService> service;
    ActivityController<RemotePlayerActivity> activity;

    static String didl(String title, String url) {
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                + "<item><dc:title>" + title + "</dc:title><res duration=\"0:10:00\" protocolInfo=\"http-get:*:video/mp4:*\">"
                + url + "</res></item></DIDL-Lite>";
    }

    static String udn(LocalDevice device) {
        return device.getIdentity().getUdn().getIdentifierString();
    }

    @Before
    public void startStandIns() throws Exception {
        Files.write(new File(folder.getRoot(), "Film.mp4").toPath(), new byte[1000]);
        standIns = new StandInDevices(folder.getRoot());
        first = StandInDevices.state(standIns.renderer);
        first.setAVTransportURI(ID, URL, DIDL);
        first.play(ID, "1");
    }

    /** Starts the UPnP service on the first renderer and the given ones. */
    Application startService(LocalDevice... more) throws Exception {
        StringBuilder devices = new StringBuilder(standIns.descriptionUrl(standIns.renderer));
        for (LocalDevice device : more) {
            devices.append(',').append(standIns.descriptionUrl(device));
        }
        System.setProperty(CpStack.DEVICES, devices.toString());
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(UpnpService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, UpnpService.class),
                new ComponentName(app, UpnpService.class), service.get().onBind(null));
        return app;
    }

    /** Opens the remote player on the first renderer. */
    RemotePlayerActivity open(LocalDevice... more) throws Exception {
        Application app = startService(more);
        Intent intent = new Intent(app, RemotePlayerActivity.class)
                .putExtra("media", DIDL).putExtra("resource", URL).putExtra("udn", udn(standIns.renderer))
                .putExtra("friendlyName", StandInDevices.RENDERER_NAME).putExtra("title", "Film")
                .putExtra("canSeek", true).putExtra("shouldStart", true).putExtra("position", 0);
        activity = Robolectric.buildActivity(RemotePlayerActivity.class, intent).setup();
        waitFor(() -> activity.get().player.isPlaying());
        return activity.get();
    }

    @After
    public void stopAll() throws Exception {
        if (activity != null) {
            activity.get().playbackController.release(); // the 1-second timer
            activity.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
            assertTrue(service.get().worker.awaitTermination(20, java.util.concurrent.TimeUnit.SECONDS));
        }
        standIns.stop();
        System.clearProperty(CpStack.DEVICES);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    static TransportState state(StandInRenderer renderer) {
        try {
            return renderer.getTransportInfo(ID).getCurrentTransportState();
        } catch (AVTransportException e) {
            throw new IllegalStateException(e);
        }
    }

    static long seconds(StandInRenderer renderer) {
        try {
            return renderer.getPositionInfo(ID).getTrackElapsedSeconds();
        } catch (AVTransportException e) {
            throw new IllegalStateException(e);
        }
    }

    static ListView list(android.view.View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = list(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String text(RemotePlayerActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    static boolean logged(String message) {
        return ShadowLog.getLogsForTag("UpnpMediaController").stream().anyMatch(l -> l.msg.equals(message));
    }

    /** Clicks the view, then the entry with that title in the popup that it opens. */
    static void pick(android.view.View view, String title) throws InterruptedException {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        PopupWindow before = shadowApp.getLatestPopupWindow();
        view.performClick();
        waitFor(() -> shadowApp.getLatestPopupWindow() != before);
        ListView items = list(shadowApp.getLatestPopupWindow().getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no entry " + title);
    }

    @Test
    public void localPlayerSendsTheServedFileToARendererAndOpensTheRemotePlayer() throws Exception {
        first.stop(ID);
        File film = new File(folder.getRoot(), "Film.mp4");
        Application app = startService();
        // granted: a pending request would hold a SyncTask, and with it every AsyncTask after it
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<LocalPlayerActivity> local = Robolectric.buildActivity(LocalPlayerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(film), app, LocalPlayerActivity.class)).setup();
        try {
            LocalPlayerActivity player = local.get();
            player.videoView.seekTo(30000);
            waitFor(() -> player.deviceFinder.getDevices().size() == 1);
            pick(player.castUpnpButton, StandInDevices.RENDERER_NAME);
            Intent[] started = new Intent[1];
            waitFor(() -> {
                for (Intent next; (next = shadowOf(player).getNextStartedActivity()) != null; ) {
                    if (next.getComponent() != null && next.getComponent().getClassName().equals(RemotePlayerActivity.class.getName())) {
                        started[0] = next;
                    }
                }
                return started[0] != null;
            });
            Intent remote = started[0];
            String served = "http://" + MediaUtils.getLocalHostAddress() + ":" + ((CastApplication) app).getServerPort()
                    + "/Film.mp4";
            assertEquals(served, remote.getStringExtra("resource"));
            assertEquals(udn(standIns.renderer), remote.getStringExtra("udn"));
            assertEquals(StandInDevices.RENDERER_NAME, remote.getStringExtra("friendlyName"));
            assertEquals(player.titleText.getText().toString(), remote.getExtras().getString("title"));
            assertTrue(remote.getBooleanExtra("canSeek", false));
            assertEquals(served, first.getMediaInfo(ID).getCurrentURI());
            assertEquals(remote.getStringExtra("media"), first.getMediaInfo(ID).getCurrentURIMetaData());
            assertEquals(served, UpnpXmlParser.parseDidl(remote.getStringExtra("media")).resources.findUrlByProtocol("http-get"));
            assertEquals(TransportState.PLAYING, state(first));
            assertTrue(seconds(first) >= 30);
            assertEquals(200, ((HttpURLConnection) new java.net.URL(served).openConnection()).getResponseCode());
        } finally {
            local.pause().stop().destroy();
        }
    }

    @Test
    public void showsLabelsEachSecondPlaysPausesAndCloses() throws Exception {
        RemotePlayerActivity player = open();
        waitFor(() -> text(player, R.id.endText).equals("10:00") && text(player, R.id.media_name).equals("Film"));
        assertEquals(StandInDevices.RENDERER_NAME, text(player, R.id.remoteName));
        waitFor(() -> !text(player, R.id.startText).equals("00:00")); // the renderer's clock, read each second

        player.findViewById(R.id.play_pause).performClick();
        waitFor(() -> state(first) == TransportState.PAUSED_PLAYBACK);
        waitFor(() -> !player.player.isPlaying()); // told by the LastChange event
        player.findViewById(R.id.play_pause).performClick();
        waitFor(() -> state(first) == TransportState.PLAYING);

        UpnpMediaController controller = player.player;
        player.findViewById(R.id.button_close).performClick();
        assertNull(player.player);
        assertNull(player.playbackController.updateTimer);
        assertNull(controller.proxyHolder);
    }

    @Test
    public void seekBarAndScrubberSeekTheRenderer() throws Exception {
        RemotePlayerActivity player = open();
        waitFor(() -> text(player, R.id.endText).equals("10:00"));
        SeekBar seekBar = player.findViewById(R.id.seekBar);
        seekBar.setProgress(120000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        waitFor(() -> seconds(first) >= 120);

        ScrubberView scrubber = player.findViewById(R.id.scrubBar);
        scrubber.onStartTrackingTouch(scrubber);
        waitFor(() -> state(first) == TransportState.PAUSED_PLAYBACK);
        scrubber.setProgress(200); // full right: about 4 s further every 200 ms
        waitFor(() -> seconds(first) >= 135);
        scrubber.setProgress(100);
        scrubber.onStopTrackingTouch(scrubber);
        waitFor(() -> state(first) == TransportState.PLAYING);
    }

    @Test
    public void movesPlaybackToAnotherRendererFromThePopup() throws Exception {
        StandInRenderer second = new StandInRenderer();
        LocalDevice secondDevice = standIns.addRenderer("Second", second);
        RemotePlayerActivity player = open(secondDevice);
        waitFor(() -> player.player.deviceList.getDevices().size() == 2);
        pick(player.findViewById(R.id.remoteName), "Second");
        waitFor(() -> logged("Re-seek finished"));
        assertEquals(TransportState.PAUSED_PLAYBACK, state(first));
        assertEquals(TransportState.PLAYING, state(second));
        assertEquals(URL, second.getMediaInfo(ID).getCurrentURI());
        assertEquals(DIDL, second.getMediaInfo(ID).getCurrentURIMetaData());
        assertEquals(udn(secondDevice), player.player.deviceName);
        waitFor(() -> text(player, R.id.remoteName).equals("Second"));
    }

    @Test
    public void aRendererAlreadyPlayingAsksAndAttachKeepsWhatItPlays() throws Exception {
        StandInRenderer second = new StandInRenderer();
        LocalDevice secondDevice = standIns.addRenderer("Second", second);
        String other = "http://127.0.0.1:1/Other.mp4";
        second.setAVTransportURI(ID, other, didl("Other", other));
        second.play(ID, "1");
        RemotePlayerActivity player = open(secondDevice);
        waitFor(() -> player.player.deviceList.getDevices().size() == 2);
        pick(player.findViewById(R.id.remoteName), "Second");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(player.getString(R.string.already_playing), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // attach

        waitFor(() -> text(player, R.id.media_name).equals("Other") && text(player, R.id.remoteName).equals("Second"));
        assertEquals(TransportState.PAUSED_PLAYBACK, state(first));
        assertEquals(TransportState.PLAYING, state(second));
        assertEquals(other, second.getMediaInfo(ID).getCurrentURI());
        assertEquals(other, player.player.currentUri);
    }

    @Test
    public void localPlayReopensTheLocalPlayerAtTheRenderersPosition() throws Exception {
        first.seek(ID, "REL_TIME", "0:01:00");
        RemotePlayerActivity player = open();
        waitFor(() -> player.player.position >= 60000);
        pick(player.findViewById(R.id.remoteName), player.getString(R.string.localPlay));
        waitFor(() -> shadowOf(player).peekNextStartedActivity() != null);
        Intent local = shadowOf(player).getNextStartedActivity();
        assertEquals(LocalPlayerActivity.class.getName(), local.getComponent().getClassName());
        assertTrue(local.getIntExtra("startPosition", 0) >= 60000);
        assertTrue(local.getBooleanExtra("shouldStart", false));
        assertEquals(DIDL, local.getStringExtra("MediaDIDL"));
        assertEquals(URL, local.getStringExtra("MediaResource"));
        assertEquals(URL, ((MediaInfo) local.getParcelableExtra("media")).getCustomData().getString("localContent"));
        waitFor(() -> state(first) == TransportState.PAUSED_PLAYBACK);
    }

    @Test
    public void aRendererThatRefusesPlayIsToldAsAMessage() throws Exception {
        LocalDevice refusing = standIns.addRenderer("Refusing", new StandInRenderer() {
            @Override
            public void play(UnsignedIntegerFourBytes instanceId, String speed) throws AVTransportException {
                throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "refused");
            }
        });
        RemotePlayerActivity player = open(refusing);
        waitFor(() -> player.player.deviceList.getDevices().size() == 2);
        pick(player.findViewById(R.id.remoteName), "Refusing");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast()
                .startsWith(player.getString(R.string.failed_to_perform_action)));
    }

    @Test
    public void aRendererThatRefusesSeekIsStillMadeToPlay() throws Exception {
        StandInRenderer noSeek = new StandInRenderer() {
            @Override
            public void seek(UnsignedIntegerFourBytes instanceId, String unit, String target) throws AVTransportException {
                throw new AVTransportException(AVTransportErrorCode.SEEKMODE_NOT_SUPPORTED, unit);
            }
        };
        RemotePlayerActivity player = open(standIns.addRenderer("No seek", noSeek));
        waitFor(() -> player.player.deviceList.getDevices().size() == 2);
        pick(player.findViewById(R.id.remoteName), "No seek");
        waitFor(() -> logged("Re-seek finished"));
        assertEquals(TransportState.PLAYING, state(noSeek));
    }

    @Test
    public void relTimeWithAFractionKeepsItsSeconds() {
        assertEquals(65000, UpnpMediaHelper.parseRelTime("0:01:05.500"));
        assertEquals(3723000, UpnpMediaHelper.parseRelTime("1:02:03"));
    }
}

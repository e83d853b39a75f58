/*
 * Starts the UPnP devices from StandIns over a temporary folder holding one 1000-byte Film.mp4 and
 * keeps the ControlPoint that start() returns. MainActivity is only created here, so binding
 * happens inside each test when it calls activity.start(). Recorder logs listener callbacks in
 * order. The tests check three things: listeners registered before and after binding receive that
 * same control point; the renderer and server lists follow the registry as a device is removed;
 * and ActionInvoker runs PlayStateChecker only on a known device.
 */
package uk.org.dradafen.cast.castLocal.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.TestHelper.waitFor;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.dalratec.data.DalratecDatabase;
import castcontrol.ResultCallback;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import standins.upnp.StandInDevices;
import testutil.TestHelper.StandIns;
import uk.org.dradafen.cast.castLocal.MainActivity;

/** The UPnP service, run by MainActivity's UpnpController, against the stand-in renderer and media server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class UpnpServiceTest {
    /**
     * Keeps the last control point passed to onConnected and never clears it on disconnect. events
     * gives the callback order that the tests compare.
     */
    static final class Recorder implements ControlPointListener {
        final List<String> events = new ArrayList<>();
        UpnpService.ControlPoint controlPoint;

        @Override
        public void onConnected(UpnpService.ControlPoint controlPoint) {
            this.controlPoint = controlPoint;
            events.add("connected");
        }

        @Override
        public void onDisconnected(UpnpService.ControlPoint controlPoint) {
            events.add("disconnected");
        }

        @Override
        public void onReleased() {
            events.add("released");
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    StandIns upnp;
    StandInDevices standIns;
    UpnpService.ControlPoint controlPoint;
    ActivityController<MainActivity> activity;

    @Before
    public void startStandIns() throws Exception {
        // The media server needs at least one file to serve; its content is 1000 zero bytes.
        Files.write(new File(folder.getRoot(), "Film.mp4").toPath(), new byte[1000]);
        upnp = new StandIns(folder.getRoot());
        standIns = upnp.devices;
        // The tests require the bound service to hand listeners this same instance (assertSame),
        // not a copy.
        controlPoint = upnp.start();
        activity = Robolectric.buildActivity(MainActivity.class).create();
    }

    @After
    public void stopAll() throws Exception {
        // stop is issued only while upnpManager.bound is true, so an activity that a test already
        // stopped is not stopped again; destroy always runs.
        try {
            if (activity != null) { // created, never resumed: its pager shows no page
                if (activity.get().upnpManager.bound) {
                    activity.stop();
                }
                activity.destroy();
            }
        } finally {
            // Stopping the devices sits in finally, so their threads and sockets are released even
            // if tearing down the activity throws.
            if (upnp != null) {
                upnp.stop();
            }
            DalratecDatabase.instance = null;
        }
    }

    @Test
    public void controllerBindsTheServiceAndHandsItsControlPointToListeners() {
        // Registered before start, this listener is reached only after binding completes, which is
        // why the main looper is idled before the check.
        Recorder early = new Recorder();
        activity.get().registerListener(early);
        activity.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(controlPoint, early.controlPoint);

        Recorder late = new Recorder();
        // Registered while bound, this listener gets the control point during registerListener
        // itself, with no idle.
        activity.get().registerListener(late);
        assertSame(controlPoint, late.controlPoint); // at once, while bound

        activity.get().unregisterListener(late);
        activity.stop();
        // The listener still registered at stop gets "disconnected". The one removed earlier gets
        // "released" from unregisterListener instead, and nothing at stop.
        assertEquals(List.of("connected", "disconnected"), early.events);
        assertEquals(List.of("connected", "released"), late.events);
        assertNull(activity.get().upnpManager.controlPoint);
    }

    @Test
    public void listsShowTheRendererAndTheServerUntilOneGoesAway() throws Exception {
        // Both lists are built before start, so they observe the devices as they are discovered.
        DeviceFinder renderers = new DeviceFinder(activity.get());
        DirectoryService servers = new DirectoryService(activity.get());
        activity.start();
        // waitFor polls until discovery yields exactly one renderer and one server.
        waitFor(() -> renderers.getDevices().size() == 1 && servers.devices.size() == 1);
        String rendererUdn = standIns.renderer.getIdentity().getUdn().getIdentifierString();
        assertEquals(rendererUdn, renderers.getDevices().get(0).udn);
        assertEquals(StandInDevices.RENDERER_NAME, renderers.getDevices().get(0).friendlyName);
        DirectoryService.Server server = servers.devices.values().iterator().next();
        assertEquals(standIns.server.getIdentity().getUdn().getIdentifierString(), server.uuid);
        assertEquals(StandInDevices.SERVER_NAME, server.name);

        // Removing the server from the registry must empty the server list while the renderer
        // entry stays in place.
        standIns.upnp.getRegistry().removeDevice(standIns.server);
        waitFor(() -> servers.devices.isEmpty());
        assertEquals(rendererUdn, renderers.getDevices().get(0).udn);
        // After removal, the control point's findDevice no longer resolves the server's uuid.
        assertNull(controlPoint.findDevice(server.uuid));
    }

    @Test
    public void actionInvokerRunsTheCheckOnTheFoundRendererAndNothingForAnUnknownUdn() throws Exception {
        activity.start();
        String udn = standIns.renderer.getIdentity().getUdn().getIdentifierString();
        // Waits until the renderer can be found before invoking actions on it.
        waitFor(() -> controlPoint.findDevice(udn) != null);

        AtomicReference<String> unknown = new AtomicReference<>();
        // For an unknown udn the lambda must never run. This is checked at the end, after the
        // latch wait, which leaves time for any late asynchronous run.
        ActionInvoker.runOnDevice(controlPoint, "no-such-device", device -> unknown.set(device.getUdn()));

        CountDownLatch done = new CountDownLatch(1);
        List<Object> result = new ArrayList<>();
        // The callback records its four arguments and the calling thread, then releases the latch.
        ResultCallback callback = (uri, name, canSeek, didl) -> {
            result.addAll(List.of(uri, name, canSeek, didl, Thread.currentThread()));
            done.countDown();
        };
        ActionInvoker.runOnDevice(controlPoint, udn, new PlayStateChecker(activity.get(),
                new Handler(Looper.getMainLooper()), callback, udn, "<DIDL-Lite/>"));
        // Fails if the check has not reported within 20 seconds.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // seekable: the SCPD that DeviceServiceLoader read allows REL_TIME; the renderer is not playing
        assertEquals(List.of(udn, StandInDevices.RENDERER_NAME, true, "<DIDL-Lite/>"), result.subList(0, 4));
        // The main looper is never idled in this test, so a callback posted to the main Handler
        // could not have run; the assertion shows it was called directly on another thread.
        assertNotSame(Looper.getMainLooper().getThread(), result.get(4));
        assertNull(unknown.get());
    }
}

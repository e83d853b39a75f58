package uk.org.dradafen.cast.castLocal.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import castcontrol.ResultCallback;
import host.ActivityCastHost;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.openhome.net.controlpoint.CpStack;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import standins.upnp.StandInDevices;

/** The UPnP service against the stand-in renderer and media server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // CastApplication does not compile yet
public class UpnpServiceTest {
    /** No app activity compiles yet: a plain host that runs an UpnpController as they do. */
    public static class HostActivity extends Activity implements ActivityCastHost {
        final UpnpController upnp = new UpnpController(this);

        @Override
        protected void onStart() {
            super.onStart();
            upnp.start();
        }

        @Override
        protected void onStop() {
            super.onStop();
            upnp.stop();
        }

        @Override
        public void registerListener(ControlPointListener listener) {
            upnp.addListener(listener);
        }

        @Override
        public void unregisterListener(ControlPointListener listener) {
            upnp.removeListener(listener);
        }
    }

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
    StandInDevices standIns;
    ServiceController<UpnpService> service;
    ActivityController<HostActivity> activity;

    @Before
    public void startStandIns() throws Exception {
        Files.write(new File(folder.getRoot(), "Film.mp4").toPath(), new byte[1000]);
        standIns = new StandInDevices(folder.getRoot());
        System.setProperty(CpStack.DEVICES, standIns.descriptionUrl(standIns.renderer) + ", "
                + standIns.descriptionUrl(standIns.server));
        // the system's part: BIND_AUTO_CREATE creates the service and hands its binder over
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(UpnpService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, UpnpService.class),
                new ComponentName(app, UpnpService.class), service.get().onBind(null));
        activity = Robolectric.buildActivity(HostActivity.class).create();
    }

    @After
    public void stopAll() throws Exception {
        if (activity.get().upnp.bound) {
            activity.stop();
        }
        activity.destroy();
        service.destroy();
        assertTrue(service.get().worker.awaitTermination(20, TimeUnit.SECONDS));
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

    @Test
    public void controllerBindsTheServiceAndHandsItsControlPointToListeners() {
        Recorder early = new Recorder();
        activity.get().registerListener(early);
        activity.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(service.get().binder, early.controlPoint);

        Recorder late = new Recorder();
        activity.get().registerListener(late);
        assertSame(service.get().binder, late.controlPoint); // at once, while bound

        activity.get().unregisterListener(late);
        activity.stop();
        assertEquals(List.of("connected", "disconnected"), early.events);
        assertEquals(List.of("connected", "released"), late.events);
        assertNull(activity.get().upnp.controlPoint);
    }

    @Test
    public void listsShowTheRendererAndTheServerUntilOneGoesAway() throws Exception {
        DeviceFinder renderers = new DeviceFinder(activity.get());
        DirectoryService servers = new DirectoryService(activity.get());
        activity.start();
        waitFor(() -> renderers.getDevices().size() == 1 && servers.devices.size() == 1);
        String rendererUdn = standIns.renderer.getIdentity().getUdn().getIdentifierString();
        assertEquals(rendererUdn, renderers.getDevices().get(0).udn);
        assertEquals(StandInDevices.RENDERER_NAME, renderers.getDevices().get(0).friendlyName);
        DirectoryService.Server server = servers.devices.values().iterator().next();
        assertEquals(standIns.server.getIdentity().getUdn().getIdentifierString(), server.uuid);
        assertEquals(StandInDevices.SERVER_NAME, server.name);

        standIns.upnp.getRegistry().removeDevice(standIns.server);
        waitFor(() -> servers.devices.isEmpty());
        assertEquals(rendererUdn, renderers.getDevices().get(0).udn);
        assertNull(service.get().binder.findDevice(server.uuid));
    }

    @Test
    public void actionInvokerRunsTheCheckOnTheFoundRendererAndNothingForAnUnknownUdn() throws Exception {
        activity.start();
        UpnpService.ControlPoint controlPoint = service.get().binder;
        String udn = standIns.renderer.getIdentity().getUdn().getIdentifierString();
        waitFor(() -> controlPoint.findDevice(udn) != null);

        AtomicReference<String> unknown = new AtomicReference<>();
        ActionInvoker.runOnDevice(controlPoint, "no-such-device", device -> unknown.set(device.getUdn()));

        CountDownLatch done = new CountDownLatch(1);
        List<Object> result = new ArrayList<>();
        ResultCallback callback = (uri, name, canSeek, didl) -> {
            result.addAll(List.of(uri, name, canSeek, didl, Thread.currentThread()));
            done.countDown();
        };
        ActionInvoker.runOnDevice(controlPoint, udn, new PlayStateChecker(activity.get(),
                new Handler(Looper.getMainLooper()), callback, udn, "<DIDL-Lite/>"));
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // seekable: the SCPD that DeviceServiceLoader read allows REL_TIME; the renderer is not playing
        assertEquals(List.of(udn, StandInDevices.RENDERER_NAME, true, "<DIDL-Lite/>"), result.subList(0, 4));
        assertNotSame(Looper.getMainLooper().getThread(), result.get(4));
        assertNull(unknown.get());
    }
}

package testutil;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.io.File;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.jupnp.model.meta.LocalDevice;
import org.openhome.net.controlpoint.CpStack;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.dalratec.data.DalratecDatabase;
import standins.upnp.StandInDevices;
import uk.org.dradafen.cast.castLocal.upnp.UpnpService;

/** What several tests share: waiting on the app, picking from a popup, library rows, UPnP binding and stand-ins. */
public final class TestHelper {
    private TestHelper() {
    }

    /** Runs the main looper until the condition holds, for up to 30 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Clicks the entry with this title in the popup shown last, once it shows. */
    public static void pick(String title) throws InterruptedException {
        waitFor(() -> popup() != null && popup().isShowing());
        ListView items = list(popup().getContentView());
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(String.valueOf(items.getItemAtPosition(i)))) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no entry " + title);
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static ListView list(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = list(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A library movie of the file (Movie and MovieView rows), last viewed at viewDate; returns its id. */
    public static long movie(File file, String name, String imdbId, long viewDate) {
        SQLiteDatabase db = DalratecDatabase.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("Name", name);
        values.put("Plot", "Plot of " + name);
        values.put("IMDBid", imdbId);
        values.put("LocalUri", Uri.fromFile(file).toString());
        values.put("FileName", file.getName());
        long id = db.insert("Movie", null, values);
        values = new ContentValues();
        values.put("MovieId", id);
        values.put("Position", 0);
        values.put("ViewDate", viewDate);
        db.insert("MovieView", null, values);
        return id;
    }

    /** The system's part of bindService: binding UpnpService hands over this service's binder. */
    public static void bindUpnp(UpnpService service) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, UpnpService.class),
                new ComponentName(app, UpnpService.class), service.binder);
    }

    /** The stand-in renderer and media server on 127.0.0.1, and the UpnpService pointed at them. */
    public static final class StandIns {
        public final StandInDevices devices;
        public ServiceController<UpnpService> service;

        public StandIns(File videos) throws Exception {
            devices = new StandInDevices(videos);
        }

        /** Points upnp.devices at the renderer, the server and these devices, and creates UpnpService for binding. */
        public UpnpService.ControlPoint start(LocalDevice... more) throws Exception {
            StringJoiner urls = new StringJoiner(",");
            urls.add(devices.descriptionUrl(devices.renderer)).add(devices.descriptionUrl(devices.server));
            for (LocalDevice device : more) {
                urls.add(devices.descriptionUrl(device));
            }
            System.setProperty(CpStack.DEVICES, urls.toString());
            service = Robolectric.buildService(UpnpService.class).create();
            bindUpnp(service.get());
            return service.get().binder;
        }

        /** Ends the service's control point, the devices and the setting. */
        public void stop() throws Exception {
            try {
                if (service != null) {
                    service.destroy();
                    assertTrue(service.get().worker.awaitTermination(20, TimeUnit.SECONDS));
                }
            } finally {
                System.clearProperty(CpStack.DEVICES);
                devices.stop();
            }
        }
    }
}

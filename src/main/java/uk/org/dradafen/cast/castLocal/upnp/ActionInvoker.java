package uk.org.dradafen.cast.castLocal.upnp;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import org.openhome.net.controlpoint.CpDevice;
import org.openhome.net.controlpoint.ProxyError;

import uk.org.dradafen.cast.castLocal.CastApplication;
import uk.org.dradafen.cast.castLocal.ptc.R;

/**
 * Runs blocking device work off the UI thread.
 */
public final class ActionInvoker {
    /**
     * Finds the device by its UDN and runs the callback with it on a worker thread. Without a
     * control point, or for a UDN that no device has, nothing runs. A ProxyError from the callback
     * is shown to the user as a message.
     */
    public static void runOnDevice(UpnpService.ControlPoint controlPoint, String udn, final DeviceCallback callback) {
        final CpDevice device = controlPoint == null ? null : controlPoint.findDevice(udn);
        if (device == null) {
            Log.d("ActionInvoker", "No device " + udn);
            return;
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.runWithDevice(device);
                } catch (final ProxyError e) {
                    // A refused action is told to the user rather than ending the app.
                    Log.d("ActionInvoker", "ProxyError " + e.getMessage());
                    showRefused(e);
                }
            }
        });
    }

    /**
     * Shows a refused device action to the user as a message, on the main thread.
     */
    public static void showRefused(final ProxyError e) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final CastApplication app = CastApplication.instance;
                Toast.makeText(app, app.getString(R.string.failed_to_perform_action) + ": "
                        + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}

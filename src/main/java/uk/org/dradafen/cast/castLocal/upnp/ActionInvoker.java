package uk.org.dradafen.cast.castLocal.upnp;

import android.os.AsyncTask;
import android.util.Log;

import org.openhome.net.controlpoint.CpDevice;

/**
 * Runs blocking device work off the UI thread.
 */
public final class ActionInvoker {
    /**
     * Finds the device by its UDN and runs the callback with it on a worker thread. Without a
     * control point, or for a UDN that no device has, nothing runs.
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
                callback.runWithDevice(device);
            }
        });
    }
}

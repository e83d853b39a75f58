/*
 * Reports each given CpDevice, in array order, to every listener of the control point reached
 * through holder, on an AsyncTask background thread.
 */
package uk.org.dradafen.cast.castLocal.upnp;

import android.os.AsyncTask;

import org.openhome.net.controlpoint.CpDevice;
import org.openhome.net.controlpoint.ICpDeviceListListener;

public final class DeviceAddedTask extends AsyncTask
{
    public final UpnpService.ControlPoint.ControlPointHolder holder;

    public DeviceAddedTask(UpnpService.ControlPoint.ControlPointHolder holder)
    {
        this.holder = holder;
    }

    @Override
    public final Object doInBackground(Object[] devices) {
        // The argument array itself must be a CpDevice[]; an Object[] of devices throws
        // ClassCastException.
        for(CpDevice device : (CpDevice[] ) devices) {
            for(ICpDeviceListListener listener : this.holder.get().listeners) {
                listener.deviceAdded(device);
            }
        }
        return null;
    }
}

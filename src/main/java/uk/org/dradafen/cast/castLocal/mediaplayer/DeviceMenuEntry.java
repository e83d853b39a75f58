package uk.org.dradafen.cast.castLocal.mediaplayer;

import android.view.MenuItem;

import uk.org.dradafen.cast.castLocal.upnp.DeviceFinder;

/**
 * Entry in a UPnP device menu, pairing a device with the menu item that selects it
 */
public final class DeviceMenuEntry {
    public DeviceFinder.Device device;
    /**
     * Compared by identity, since every device item shares id 0.
     */
    public MenuItem menuItem;
}

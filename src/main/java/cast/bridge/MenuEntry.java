/*
 * Links one popup menu item to the UPnP renderer device it stands for.
 */
package cast.bridge;

public final class MenuEntry {
    public android.view.MenuItem menuItem;
    public uk.org.dradafen.cast.castLocal.upnp.DeviceFinder.Device device;

    public MenuEntry()
    {
    }

}

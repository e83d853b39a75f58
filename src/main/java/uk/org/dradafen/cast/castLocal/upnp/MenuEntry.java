/*
 * Pairs one popup menu item with the renderer it stands for; a null device marks the local-play
 * entry.
 */
package uk.org.dradafen.cast.castLocal.upnp;

public final class MenuEntry {
            public android.view.MenuItem menuItem;
            public DeviceFinder.Device device;

            public final UpnpMediaController controller;

            public MenuEntry(UpnpMediaController controller) {
                this.controller = controller;
            }
        } // MenuEntry

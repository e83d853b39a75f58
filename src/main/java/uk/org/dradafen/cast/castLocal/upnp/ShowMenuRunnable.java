/*
 * Builds and shows the renderer chooser popup anchored on a view. run posts the work to the
 * controller's main-looper handler, since a PopupMenu is created and shown on the UI thread. The
 * posted task adds one item per device that the controller's DeviceFinder currently knows, then a
 * final local-play item. It then wires a MenuItemClickListener over the matching list of MenuEntry
 * objects.
 */
package uk.org.dradafen.cast.castLocal.upnp;

import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;

import app.media.StickyController;
import uk.org.dradafen.cast.castLocal.CastApplication;
import uk.org.dradafen.cast.castLocal.ptc.R;

public final class ShowMenuRunnable implements Runnable {

        public final UpnpMediaController controller;

        public final View view;

        public final StickyController listener;

        @Override
        public void run() {
            controller.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The device list is read when the posted task runs, not when run is called.
                    final ArrayList<DeviceFinder.Device> devices = controller.deviceList.getDevices();
                    final ArrayList<MenuEntry> menuEntries = new ArrayList<>();
                    final PopupMenu popup = new PopupMenu(view.getContext(), view);
                    final Menu menu = popup.getMenu();
                    for (final DeviceFinder.Device device : devices) {
                        final MenuEntry entry = new MenuEntry(controller);
                        entry.device = device;
                        // Every item gets group, id and order 0, so the click listener tells items
                        // apart by object identity, not by id.
                        entry.menuItem = menu.add(0, 0, 0, device.friendlyName);
                        menuEntries.add(entry);
                    } // for
                    final MenuEntry entry = new MenuEntry(controller);
                    entry.device = null;
                    // The local-play entry comes last with a null device, which
                    // MenuItemClickListener treats as play locally.
                    entry.menuItem = menu.add
                            (
                                    0,
                                    0,
                                    0,
                                    CastApplication.instance.getString(R.string.localPlay)
                            );
                    menuEntries.add(entry);
                    popup.setOnMenuItemClickListener(new MenuItemClickListener(controller, menuEntries));
                    popup.show();
                } // run
            });
        } // run

        public ShowMenuRunnable(UpnpMediaController controller, View view, StickyController listener) {
            this.controller = controller;
            this.view = view;
            this.listener = listener;
        }
    } // ShowMenuRunnable

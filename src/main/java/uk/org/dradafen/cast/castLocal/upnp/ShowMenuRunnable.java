package uk.org.dradafen.cast.castLocal.upnp;

import android.view.View;

import androidx.appcompat.widget.u0_2;

import java.util.ArrayList;

import mediacontrol.HostListener;
import uk.org.dradafen.cast.castLocal.CastApplication;
import uk.org.dradafen.cast.castLocal.ptc.R;

/**
 * Shows a popup that lists the known renderers plus a local-play entry. The work is posted to the
 * controller's main-thread handler because it touches views.
 */
public final class ShowMenuRunnable implements Runnable {

        public final UpnpMediaController controller;

        public final View view;

        public final HostListener listener;

        @Override
        public void run() {
            controller.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The device list is read when the posted task runs, not when run() is called.
                    final ArrayList<DeviceList.DeviceEntry> devices = controller.deviceList.getEntries();
                    final ArrayList<MenuEntry> menuEntries = new ArrayList<>();
                    final u0_2 popup = new u0_2(view.getContext(), view);
                    final androidx.appcompat.view.menu.e_2 menu = popup.b;
                    for (final DeviceList.DeviceEntry device : devices) {
                        final MenuEntry entry = new MenuEntry(controller);
                        entry.device = device;
                        entry.menuItem = (androidx.appcompat.view.menu.g_2) menu.a(0, 0, 0, device.name);
                        menuEntries.add(entry);
                    } // for
                    // The local-play entry is always added last, with a null device. The click
                    // listener treats a null device as local playback.
                    final MenuEntry entry = new MenuEntry(controller);
                    entry.device = null;
                    entry.menuItem = (androidx.appcompat.view.menu.g_2) menu.a
                            (
                                    0,
                                    0,
                                    0,
                                    CastApplication.instance.getString(R.string.localPlay)
                            );
                    menuEntries.add(entry);
                    // The entry list pairs each menu item with its device, and clicks are matched
                    // against it.
                    popup.d = new MenuItemClickListener(controller, menuEntries);
                    popup.a();
                } // run
            });
        } // run

        public ShowMenuRunnable(UpnpMediaController controller, View view, HostListener listener) {
            this.controller = controller;
            this.view = view;
            this.listener = listener;
        }
    } // ShowMenuRunnable

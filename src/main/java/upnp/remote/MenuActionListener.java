package upnp.remote;

import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import java.util.Objects;

import org.openhome.net.controlpoint.CpDevice;

import uk.org.dradafen.cast.castLocal.ptc.R;

/**
 * Handles the download or play choice from the long-press popup for one row.
 */
public final class MenuActionListener implements PopupMenu.OnMenuItemClickListener {

    public final BrowserFragment owner;
    public final BrowserFragment.ItemHolder holder;
    public final View view;

    public MenuActionListener(BrowserFragment fragment, BrowserFragment.ItemHolder holder, View v) {
        super();
        owner = fragment;
        this.holder = holder;
        view = v;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        // Any id other than download or play returns false, leaving the item unhandled here.
        if (id == R.id.action_download) {
            BrowserFragment temp = owner;
            BrowserFragment.ItemHolder holder1 = holder;
            Objects.requireNonNull(holder1);
            BrowserFragment.DeviceInfo info = holder1.deviceInfo;
            CpDevice renderer = info.device;
            BrowserFragment.download(temp, info);
            // The toast uses the application context rather than an activity context.
            Toast.makeText(owner.context.getApplicationContext(), R.string.downloading, Toast.LENGTH_SHORT).show();
            return true;
        } else if (id == R.id.action_play) {
            BrowserFragment temp = owner;
            BrowserFragment.ItemHolder holder1 = holder;
            Objects.requireNonNull(holder1);
            BrowserFragment.DeviceInfo info = holder1.deviceInfo;
            CpDevice renderer = info.device;
            BrowserFragment.play(temp, info);
            return true;
        }
        // Only the two known actions report the click as handled.
        return false;
    }
}

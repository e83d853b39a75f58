/*
 * Acts on the download-or-play popup. Download hands the holder's row to BrowseAdapter.download
 * and shows a short toast. Play hands the row to BrowseAdapter.play. Any other item id is left
 * unhandled by returning false.
 */
package upnp.remote;

import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import java.util.Objects;

import uk.org.dradafen.cast.castLocal.ptc.R;

public final class MenuActionListener implements PopupMenu.OnMenuItemClickListener {

    public final BrowseAdapter owner;
    public final BrowseAdapter.ItemHolder holder;
    public final View view;

    public MenuActionListener(BrowseAdapter adapter, BrowseAdapter.ItemHolder holder, View v) {
        super();
        owner = adapter;
        this.holder = holder;
        view = v;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_download) {
            Objects.requireNonNull(holder);
            BrowseAdapter.Row info = holder.row;
            BrowseAdapter.download(owner, info);
            // The toast is shown right after download is called, so it confirms that the request
            // was handed off, not that the download finished.
            Toast.makeText(owner.context.getApplicationContext(), R.string.downloading, Toast.LENGTH_SHORT).show();
            return true;
        } else if (id == R.id.action_play) {
            Objects.requireNonNull(holder);
            BrowseAdapter.Row info = holder.row;
            BrowseAdapter.play(owner, info);
            return true;
        }
        return false;
    }
}

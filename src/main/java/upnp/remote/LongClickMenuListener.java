/*
 * On a long press of a row that is not a DIDL container, opens a download-or-play popup. The
 * choice goes to a MenuActionListener bound to the same adapter, holder and view.
 */
package upnp.remote;

import android.content.Context;
import android.view.MenuInflater;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import java.util.Objects;

import uk.org.dradafen.cast.castLocal.ptc.R;
import uk.org.dradafen.cast.castLocal.upnp.UpnpXmlParser;

public final class LongClickMenuListener implements View.OnLongClickListener {

    public final BrowseAdapter owner;
    public final BrowseAdapter.ItemHolder holder;

    public LongClickMenuListener(BrowseAdapter adapter, BrowseAdapter.ItemHolder holder) {
        owner = adapter;
        this.holder = holder;
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false for containers leaves the long press unconsumed, so folders get no menu.
        if (holder.row.didlObject instanceof UpnpXmlParser.DidlContainer) return false;
        Objects.requireNonNull(owner);
        Context context = v.getContext();
        PopupMenu popupMenu = new PopupMenu(context, v);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.detached_download_or_play, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new MenuActionListener(owner, holder, v));
        popupMenu.show();
        // True marks the long press as handled.
        return true;
    }
}

/*
 * Plays a movie on a renderer chosen from a row's popup menu. The tapped menu item is matched to
 * its MenuEntry, and the movie's DIDL is fetched through a MovieLookup whose callback targets that
 * entry's device.
 */
package cast.bridge;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import app.cast.movie.MovieLookup;

import java.util.ArrayList;

public final class ItemMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final MovieListFragment fragment;
    public final ArrayList<MenuEntry> items;
    public final MovieItem item;

    @Override
    public boolean onMenuItemClick(MenuItem menuItem)
    {
        for (MenuEntry m : items) {
            // Menu items are compared by identity, so only the exact MenuItem objects stored in
            // the entries match.
            if (m.menuItem == menuItem) {
                String deviceId = m.device.udn;
                int mode = 1;
                if (fragment.upnpService == null) {
                    continue;
                }
                // Mode stays 1 for local movies and becomes 2 for remote ones.
                if (!item.isMovie()) {
                    mode = 2;
                }
                MovieLookup lookup = MovieLookup.createLookup(fragment.requireActivity(), mode);
                lookup.fetchDidl(item.id, new PlayOnRendererCallback(fragment, deviceId));
                lookup.release();
            }
        }
        // Always false, so the click is reported as not handled.
        return false;
    }

    public ItemMenuListener(MovieListFragment fragment, ArrayList<MenuEntry> items, MovieItem item)
    {
        this.fragment = fragment;
        this.items = items;
        this.item = item;
    }

}

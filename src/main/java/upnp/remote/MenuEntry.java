/*
 * Pairs a renderer with the popup menu item that represents it.
 */
package upnp.remote;

import android.view.MenuItem;

public final class MenuEntry {

    public BrowseAdapter.Renderer renderer;
    public MenuItem menuItem;
}

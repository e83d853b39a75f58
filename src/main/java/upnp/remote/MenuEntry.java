package upnp.remote;

import androidx.appcompat.view.menu.MenuItemImpl;

/**
 * Links one popup menu item to the renderer it stands for.
 */
public final class MenuEntry {

    public BrowserFragment.ListItem item;
    public MenuItemImpl menuItem;
}

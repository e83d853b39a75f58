/*
 * When the row's menu view is clicked, builds a popup that lists every renderer the browser
 * currently knows. Choosing one starts a TransportStateCheckTask for that renderer and this
 * holder's row. MenuEntry pairs each added menu item with its renderer, so a click can be mapped
 * back to a renderer.
 */
package upnp.remote;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;
import java.util.Objects;

public final class BrowseMenuClickListener implements View.OnClickListener {

    public final BrowseAdapter owner;
    public final BrowseAdapter.ItemHolder holder;

    public BrowseMenuClickListener(BrowseAdapter adapter, BrowseAdapter.ItemHolder holder) {
        owner = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        BrowseAdapter.Browser browser = owner.browser;
        Objects.requireNonNull(browser);
        // The map values are copied into a list first, so the menu and the entries are built from
        // one snapshot in the same order.
        ArrayList<BrowseAdapter.Renderer> renderers = new ArrayList<>();
        for (BrowseAdapter.Renderer renderer : browser.renderers.values()) {
            renderers.add(renderer);
        }
        final ArrayList<MenuEntry> entries = new ArrayList<>();
        PopupMenu popup = new PopupMenu(view.getContext(), view);
        final Menu menu = popup.getMenu();
        for (BrowseAdapter.Renderer renderer : renderers) {
            MenuEntry entry = new MenuEntry();
            entry.renderer = renderer;
            // Every item gets group, id and order 0, so items cannot be told apart by id; the
            // lookup below compares MenuItem objects instead.
            entry.menuItem = menu.add(0, 0, 0, renderer.name);
            entries.add(entry);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                for (MenuEntry entry : entries) {
                    if (entry.menuItem == item) {
                        BrowseAdapter.Browser browser = owner.browser;
                        BrowseAdapter.Renderer selected = entry.renderer;
                        // holder.row is read at click time, so if the holder has been rebound
                        // since the popup opened, the row it shows now is the one checked.
                        BrowseAdapter.Row info = holder.row;
                        Objects.requireNonNull(browser);
                        new TransportStateCheckTask(browser, info, selected).execute();
                    }
                }
                return  false;
            }
        });
        popup.show();
    }
}

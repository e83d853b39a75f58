// Stand-in for the Google Cast SDK's CastButtonFactory (a device SDK no registry serves): the menu item toggles the stand-in receiver.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

public final class CastButtonFactory {
    private CastButtonFactory() {
    }

    public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        final SessionManager sessionManager = CastContext.getSharedInstance(context).getSessionManager();
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem clicked) {
                sessionManager.toggleSession();
                return true;
            }
        });
        return item;
    }
}

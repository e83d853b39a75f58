/*
 * Expanded Cast controller screen whose options menu adds a Cast route button to the inherited
 * menu.
 */
package uk.org.dradafen.cast.castLocal.expandedcontrols;

import android.view.Menu;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;

import uk.org.dradafen.cast.castLocal.ptc.R;

public class ExpandedControlsActivity extends ExpandedControllerActivity {

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.expanded_controller, menu);
        // Needs the item created by the inflate call above, and binds it to the Cast route picker.
        CastButtonFactory.setUpMediaRouteButton(this, menu, R.id.media_route_menu_item);
        return true;
    }
}

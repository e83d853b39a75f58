package uk.org.dradafen.cast.castLocal.expandedcontrols;

import android.view.Menu;

import uk.org.dradafen.cast.castLocal.ptc.R;

public class ExpandedControlsActivity extends j3.a_2 {

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the menu display; the menu resource is inflated before being passed
        // on.
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.expanded_controller, menu);
        f3.a_2.a(this, menu);
        return true;
    }
}

package app.player;

import android.content.Intent;

import uk.org.dradafen.cast.castLocal.expandedcontrols.ExpandedControlsActivity;
import uk.org.dradafen.cast.castLocal.mediaplayer.LocalPlayerActivity;

public final class ExpandedControlsOpener implements g3.g_2.b_2 {
    public final LocalPlayerActivity activity;
    public final g3.g_2 controller;

    /**
     * Starts ExpandedControlsActivity, then passes this listener to controller.w. The other
     * callbacks are deliberately empty.
     */
    @Override
    public void c() {
        Intent launchIntent = new Intent(activity, ExpandedControlsActivity.class);
        activity.startActivity(launchIntent);
        controller.w(this);
    }

    @Override
    public void a() {
    }

    @Override
    public void b() {
    }

    @Override
    public void d() {
    }

    @Override
    public void m() {
    }

    @Override
    public void o() {
    }

    public ExpandedControlsOpener(LocalPlayerActivity activity, g3.g_2 controller) {
        this.activity = activity;
        this.controller = controller;
    }
}

// Stand-in for the in-app billing glue (a billing service is not rebuilt): it answers unpaid, so paid cast playback stays locked.
package billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

import media.IabProvider;
import uk.org.dradafen.cast.castLocal.CastApplication;

public class MenuController implements IabProvider {
    public void register(CastApplication app) {
        app.providers.put("IAB", this);
    }

    @Override
    public void showMenu(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Unlock cast playback")
                .setMessage("Purchases are not available.")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** Unpaid, cast playback stays locked and the user is told so. */
    @Override
    public void attach(Activity activity) {
        Toast.makeText(activity, "Cast playback is locked: purchases are not available.", Toast.LENGTH_LONG).show();
    }
}

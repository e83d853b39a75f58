package data;

import android.content.DialogInterface;

import uk.org.dradafen.cast.castLocal.CastApplication;

/**
 * Cancelling the Play services error dialog is a final answer: no casting.
 */
public final class PlayServicesCancelListener implements DialogInterface.OnCancelListener {
    public final CastApplication app;

    public PlayServicesCancelListener(CastApplication app) {
        this.app = app;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        app.castChecked = true;
        app.castAvailable = false;
    }
}

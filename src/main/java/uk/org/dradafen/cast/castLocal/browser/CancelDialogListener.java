/*
 * Dismisses the clicked dialog by cancelling it; the fragment uses it as the hide confirmation's
 * "no" button.
 */
package uk.org.dradafen.cast.castLocal.browser;

import android.content.DialogInterface;

public final class CancelDialogListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}

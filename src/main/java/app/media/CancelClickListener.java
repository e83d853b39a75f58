/*
 * Dialog button handler whose only action is to cancel the dialog it belongs to.
 */
package app.media;

import android.content.DialogInterface;

public final class CancelClickListener implements DialogInterface.OnClickListener
{
     @Override
     public void onClick(DialogInterface dialog, int which)
     {
          dialog.cancel();
     }
}

/*
 * Dialog button handler that only cancels the dialog, the same as CancelClickListener does.
 */
package app.media;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener
{
     @Override
     public void onClick(DialogInterface dialog, int which)
     {
          dialog.cancel();
     }
}

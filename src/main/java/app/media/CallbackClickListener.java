/*
 * Dialog button handler that cancels the dialog and then runs an optional callback; a null
 * callback makes the click a plain cancel.
 */
package app.media;

import android.content.DialogInterface;

public final class CallbackClickListener implements DialogInterface.OnClickListener
{
     public final Runnable callback;

     public CallbackClickListener(Runnable callback)
     {
          this.callback = callback;
     }

     @Override
     public void onClick(DialogInterface dialog, int which)
     {
          dialog.cancel();
          if (callback != null)
               callback.run();
     }
}

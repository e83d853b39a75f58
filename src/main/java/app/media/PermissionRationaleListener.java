/*
 * Positive button handler for a permission rationale dialog: it cancels the dialog, then asks the
 * system again for the one permission it holds.
 */
package app.media;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import uk.org.dradafen.cast.castLocal.mediaplayer.LocalPlayerActivity;

public final class PermissionRationaleListener implements DialogInterface.OnClickListener
{
     public final Activity activity;
     public final String permission;
     public final int requestCode;

     public PermissionRationaleListener(Activity activity, String permission)
     {
          this.activity = activity;
          this.permission = permission;
          // The request code is always the storage one, so results arrive under the same code that
          // StoragePermissionHelper uses for its direct request.
          requestCode = LocalPlayerActivity.PERMISSIONS_REQUEST_STORAGE;
     }

     @Override
     public void onClick(DialogInterface dialog, int which)
     {
          dialog.cancel();
          ActivityCompat.requestPermissions(activity, new String[] { permission }, requestCode);
     }
}

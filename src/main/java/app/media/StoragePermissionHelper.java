/*
 * Makes sure the app can read external storage before running onSuccess. If access is already
 * granted, onSuccess runs at once and true is returned. Otherwise a rationale dialog or a direct
 * system request is shown and false is returned. The result then comes from the activity's
 * permission callback, or from the dialog's No button, which runs onFailure.
 */
package app.media;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.dalratec.data.PermissionCallbackHost;
import uk.org.dradafen.cast.castLocal.mediaplayer.LocalPlayerActivity;
import uk.org.dradafen.cast.castLocal.ptc.R;

public final class StoragePermissionHelper {
	public static boolean requestStoragePermission(final Activity activity,
			final Runnable onSuccess, Runnable onFailure) {
		final String permissions[] = new String[] {
				Manifest.permission.READ_EXTERNAL_STORAGE,
		};
		// PermissionCallbackHost activities receive both callbacks before any permission check.
		if (activity instanceof PermissionCallbackHost) {
			((PermissionCallbackHost) activity).registerPermissionCallbacks(onSuccess, onFailure);
		}
		for (String permission : permissions) {
			int granted = ContextCompat.checkSelfPermission(activity, permission);
			if (granted == PackageManager.PERMISSION_GRANTED)
				continue;
			// The rationale is only considered from API 23 on. Below that, a missing permission
			// goes straight to requestPermissions.
			if (Build.VERSION.SDK_INT >= 23
					&& ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(R.string.permission_storage_rationale);
				builder.setCancelable(true);
				builder.setPositiveButton("Yes",new PermissionRationaleListener(activity,
						permission));
				builder.setNegativeButton("No", new CallbackClickListener(onFailure));
				builder.create().show();
				return false;
			} else {
				ActivityCompat.requestPermissions(activity,
						new String[] { permission },
						LocalPlayerActivity.PERMISSIONS_REQUEST_STORAGE);
				return false;
			}
		}
		// onSuccess may be null. It runs synchronously here only when every listed permission was
		// already granted.
		if (onSuccess != null)
			onSuccess.run();
		return true;
	}
}

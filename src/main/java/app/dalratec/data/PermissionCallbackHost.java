package app.dalratec.data;

/**
 * Takes the runnables to run when the storage permission is granted or denied.
 */
public interface PermissionCallbackHost {
	void registerPermissionCallbacks(Runnable onGranted, Runnable onDenied);
}

package app.dalratec.data;

import uk.org.dradafen.cast.castLocal.MainActivity;

/**
 * When run, sets the activity's pendingAction to the fixed action "add_library".
 */
public final class SetPendingActionRunnable implements Runnable {
	public SetPendingActionRunnable(MainActivity activity) {
		this.activity = activity;
		this.action = "add_library";
	}
	
	@Override
	public final void run() {
		activity.pendingAction = action;
	}
	
	public final MainActivity activity;
	public final String action;
}

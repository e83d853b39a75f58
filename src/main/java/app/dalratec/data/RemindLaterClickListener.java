package app.dalratec.data;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * The rating prompt's "later" answer: the count of launches and days starts again, so the prompt
 * returns after another 10 launches and 7 days.
 */
public final class RemindLaterClickListener implements View.OnClickListener {
	public RemindLaterClickListener(Activity activity, Dialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		activity.getSharedPreferences("apprater", Context.MODE_PRIVATE).edit().putLong("launch_count", 0)
				.putLong("date_firstlaunch", System.currentTimeMillis()).apply();
		dialog.dismiss();
	}

	public final Activity activity;
	public final Dialog dialog;
}

/*
 * Handles the rating prompt's accept button: it opens the store listing for the given package
 * through AppRater.launchStore, sets dontshowagain in the apprater preferences, then dismisses the
 * dialog.
 */
package app.dalratec.data;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * The rating prompt's "rate" answer: opens the store listing and never asks again.
 */
public final class RateNowClickListener implements View.OnClickListener {
	public RateNowClickListener(Activity activity, String packageName, Dialog dialog) {
		this.activity = activity;
		this.packageName = packageName;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		// The store opens first, so if launchStore throws, the flag below is never set and the
		// dialog stays open.
		AppRater.launchStore(activity, packageName);
		activity.getSharedPreferences("apprater", Context.MODE_PRIVATE).edit().putBoolean("dontshowagain", true).apply();
		dialog.dismiss();
	}

	public final Activity activity;
	public final String packageName;
	public final Dialog dialog;
}

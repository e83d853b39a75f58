/*
 * Records a declined rating prompt by setting dontshowagain in the private apprater preferences,
 * then dismisses the dialog it was given.
 */
package app.dalratec.data;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * The rating prompt's "no thanks" answer: never asks again.
 */
public final class NoThanksClickListener implements View.OnClickListener {
	public NoThanksClickListener(Activity activity, Dialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		// apply saves in the background, so the click returns without waiting for the disk write.
		activity.getSharedPreferences("apprater", Context.MODE_PRIVATE).edit().putBoolean("dontshowagain", true).apply();
		dialog.dismiss();
	}

	public final Activity activity;
	public final Dialog dialog;
}

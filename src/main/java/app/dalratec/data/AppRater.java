package app.dalratec.data;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the app's store listing; the rating prompt's answers keep their state in the "apprater"
 * preferences.
 */
public final class AppRater {

	/**
	 * Opens the store app at pkg's listing, or the web listing when no store app is installed.
	 */
	public static void launchStore(Activity activity, String pkg) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
		} catch (ActivityNotFoundException e) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
		}
	}
}

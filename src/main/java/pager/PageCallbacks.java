package pager;

import android.app.Activity;

/**
 * A tab page called by the tab host when it resumes as the current page, and when its floating
 * action button must go.
 */
public interface PageCallbacks {
	void onResumeFragment(Activity activity);
	void hideFab();
}

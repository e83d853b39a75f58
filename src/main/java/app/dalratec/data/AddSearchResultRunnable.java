/*
 * Runs on the UI thread with one result found by SearchIndexTask. It appends the result to the
 * activity's search terms and shows pager page 1, then notifies the application's listeners with
 * "SEARCH".
 */
package app.dalratec.data;

import cast.bridge.SearchFilter;
import uk.org.dradafen.cast.castLocal.CastApplication;
import uk.org.dradafen.cast.castLocal.MainActivity;

public final class AddSearchResultRunnable implements Runnable {
	public AddSearchResultRunnable(SearchIndexTask owner, SearchFilter result) {
		this.owner = owner;
		this.result = result;
	}
	
	@Override
	public final void run() {
		final MainActivity activity = owner.activity;
		activity.searchTermCount++;
		activity.searchTerms.add(result);
		owner.activity.viewPager.setCurrentItem(1);
		CastApplication app = CastApplication.instance;
		
		// The notification is skipped while no application instance is set.
		if (null != app) {
			app.notifyListeners("SEARCH");
		}
	}
	
	public final SearchIndexTask owner;
	public final SearchFilter result;
}

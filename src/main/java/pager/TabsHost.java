package pager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import cast.bridge.MovieListFragment;

import upnp.remote.ShowController;

import uk.org.dradafen.cast.castLocal.browser.VideoBrowserFragment;
import uk.org.dradafen.cast.castLocal.manageLibraries.ManageLibrariesFragment;

/**
 * The pages of the main screen's tabs.
 */
public final class TabsHost {

	/**
	 * The four pages, in the order of tab_names: 0 library, 1 search results, 2 media servers,
	 * 3 libraries (with the downloads list).
	 */
	public static final class TabsAdapter extends FragmentPagerAdapter {
		/**
		 * The fragment holding the pager; SlidingTabLayout reads the tab titles through it.
		 */
		public final Fragment owner;

		public TabsAdapter(Fragment owner) {
			super(owner.getChildFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
			this.owner = owner;
		}

		@Override
		public final Fragment getItem(int position) {
			switch (position) {
				case 0:
					return new VideoBrowserFragment();
				case 1:
					return new MovieListFragment();
				case 2:
					return new ShowController();
				default:
					return new ManageLibrariesFragment();
			}
		}

		@Override
		public final int getCount() {
			return 4;
		}
	}
}

package tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.dalratec.data.PagerHost;

import pager.PageCallbacks;
import pager.PageEvents;
import pager.TabsHost;

import uk.org.dradafen.cast.castLocal.main.SlidingTabLayout;
import uk.org.dradafen.cast.castLocal.ptc.R;

/**
 * The main screen's tabs: a SlidingTabLayout over a ViewPager of TabsHost.TabsAdapter pages. It
 * hands the pager to the activity and tells the pages when they become current or resume.
 */
public class TabbedMainFragment extends Fragment implements ViewPager.OnPageChangeListener {

	public ViewPager pager;
	public SlidingTabLayout slidingTabLayout;
	public int currentPage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tabbed_main, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		pager = (ViewPager) view.findViewById(R.id.container);
		slidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
		if (requireActivity() instanceof PagerHost) {
			((PagerHost) requireActivity()).setPager(pager);
		}
		// The adapter goes first: setViewPager reads it, and it replaces the pager's listener, so
		// page changes come through the tab layout.
		pager.setAdapter(new TabsHost.TabsAdapter(this));
		slidingTabLayout.setViewPager(pager);
		slidingTabLayout.setOnPageChangeListener(this);
		currentPage = pager.getCurrentItem();
	}

	/**
	 * The page fragment at position, once the adapter has made it.
	 */
	public final Fragment getPage(int position) {
		return getChildFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
	}

	@Override
	public void onResume() {
		super.onResume();
		Fragment page = getPage(pager.getCurrentItem());
		if (page instanceof PageEvents) {
			((PageEvents) page).onPageActivated();
		}
		if (page instanceof PageCallbacks) {
			((PageCallbacks) page).onResumeFragment(requireActivity());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Fragment page = getPage(pager.getCurrentItem());
		if (page instanceof PageCallbacks) {
			((PageCallbacks) page).hideFab();
		}
	}

	@Override
	public void onPageSelected(int position) {
		Fragment old = getPage(currentPage);
		currentPage = position;
		if (old instanceof PageEvents) {
			((PageEvents) old).onPageDeactivated();
		}
		Fragment page = getPage(position);
		if (page instanceof PageEvents) {
			((PageEvents) page).onPageActivated();
		}
		// A page that becomes current resumes as a page, so a pending request (such as
		// "add_library") is taken up when another page switches here.
		if (page instanceof PageCallbacks) {
			((PageCallbacks) page).onResumeFragment(requireActivity());
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}

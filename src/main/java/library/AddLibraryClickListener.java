package library;

import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.dalratec.data.SetPendingActionRunnable;

import uk.org.dradafen.cast.castLocal.MainActivity;
import uk.org.dradafen.cast.castLocal.browser.VideoBrowserFragment;
import uk.org.dradafen.cast.castLocal.manageLibraries.ManageLibrariesFragment;

/**
 * The library page's add button: leaves the "add_library" action pending and shows the
 * library-management page, which reads the action in onResumeFragment and opens the chooser.
 */
public final class AddLibraryClickListener implements View.OnClickListener {
    public static final int LIBRARIES_PAGE = 3;

    public final VideoBrowserFragment fragment;

    public AddLibraryClickListener(VideoBrowserFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        MainActivity mainActivity = (MainActivity) fragment.requireActivity();
        new SetPendingActionRunnable(mainActivity).run();
        ViewPager pager = mainActivity.viewPager;
        pager.setCurrentItem(LIBRARIES_PAGE);
        // The tabs call onResumeFragment when they resume, not on a page change, so the page
        // is told here; a second call finds the action already cleared.
        PagerAdapter adapter = pager.getAdapter();
        adapter.startUpdate(pager);
        Object page = adapter.instantiateItem(pager, LIBRARIES_PAGE);
        adapter.finishUpdate(pager);
        if (page instanceof ManageLibrariesFragment) {
            ((ManageLibrariesFragment) page).onResumeFragment(mainActivity);
        }
    }
}

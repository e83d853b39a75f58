package library;

import android.view.View;

import app.dalratec.data.SetPendingActionRunnable;

import uk.org.dradafen.cast.castLocal.MainActivity;
import uk.org.dradafen.cast.castLocal.browser.VideoBrowserFragment;

/**
 * The library page's add button: leaves the "add_library" action pending and shows the
 * library-management page. The tabs call that page's onResumeFragment when it becomes current,
 * which reads the action and opens the chooser.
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
        mainActivity.viewPager.setCurrentItem(LIBRARIES_PAGE);
    }
}

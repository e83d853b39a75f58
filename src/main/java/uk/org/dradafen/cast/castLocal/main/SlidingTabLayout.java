package uk.org.dradafen.cast.castLocal.main;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.Objects;

import pager.TabsHost;

import uk.org.dradafen.cast.castLocal.ptc.R;

/**
 * To be used with ViewPager to provide a tab indicator component which give constant feedback as to
 * the user's scroll progress.
 * <p>
 * To use the component, simply add it to your view hierarchy. Then in your Activity or Fragment call
 * {@link #setViewPager}.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Supplies the colors drawn in the tab layout. Set with
     * {@link #setCustomTabColorizer(TabColorizer)}.
     */
    public static interface TabColorizer {

    }

    /**
     * The strip is this scroll view's only child and holds the tab views, so a child index in the
     * strip is also a page position.
     */
    public final SlidingTabStrip tabStrip;

    /**
     * Gap kept to the left of the selected tab when scrolling: 24dp in pixels, so 48 px at density
     * 2.0.
     */
    public int titleOffset;

    public ViewPager viewPager;
    public ViewPager.OnPageChangeListener pageChangeListener;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        // Disable the Scroll Bar
        setHorizontalScrollBarEnabled(false);
        // Make sure that the Tab Strips fills this View
        setFillViewport(true);

        titleOffset = (int) (24 * getResources().getDisplayMetrics().density);

        tabStrip = new SlidingTabStrip(context);
        // MATCH_PARENT together with setFillViewport(true) stretches the strip across the whole
        // view when the tabs are narrower than it.
        addView(tabStrip, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Set the colors to be used for indicators. These colors are treated as a
     * circular array, meaning if you have three ints, then the
     * indicator is: the first color for the first tab, the second color for the second tab, the
     * third color for the third tab, and then the first color again for the fourth tab, etc.
     * <p>
     * To provide more control over the indicator colors, use {@link #setCustomTabColorizer(TabColorizer)}.
     */
    public void setSelectedIndicatorColors(int... colors) {
        // Make sure that the custom colorizer is removed
        tabStrip.customTabColorizer = null;
        // The array must hold at least one color, because onDraw picks a color by taking the index
        // modulo its length.
        tabStrip.defaultTabColorizer.selectedIndicatorColors = colors;
        tabStrip.invalidate();
    }

    /**
     * Set the colors to be used for dividers. These colors are treated as a
     * circular array, meaning if you have three ints, then the
     * divider is: the first color for the first gap, the second color for the second gap,
     * the third color for the third gap, and then the first color again for the fourth gap, etc.
     * <p>
     * To provide more control over the divider colors, use {@link #setCustomTabColorizer(TabColorizer)}.
     */
    public void setDividerColors(int... colors) {
        // Make sure that the custom colorizer is removed
        tabStrip.customTabColorizer = null;
        tabStrip.defaultTabColorizer.dividerColors = colors;
        tabStrip.invalidate();
    }

    /**
     * Set the {@link SlidingTabLayout.TabColorizer} to be used.
     * <p>
     * If you only require simple custmisation then you can use
     * {@link #setSelectedIndicatorColors(int...)} and
     * {@link #setDividerColors(int...)} to achieve similar effects.
     */
    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.customTabColorizer = tabColorizer;
        tabStrip.invalidate();
    }

    /**
     * Sets the associated view pager. Note that the assumption here is that the pager content
     * (number of tabs and tab titles) does not change after this call has been made.
     */
    public void setViewPager(ViewPager viewPager) {
        // Clearing first means a second call rebuilds the tabs instead of adding a second set.
        tabStrip.removeAllViews();

        this.viewPager = viewPager;
        if (viewPager != null) {
            // This replaces any listener already set on the pager. Callers that need page events
            // register through setOnPageChangeListener, and the internal listener forwards every
            // callback to it.
            viewPager.setOnPageChangeListener(new InternalPageChangeListener());

            final PagerAdapter adapter = viewPager.getAdapter();
            final TabClickListener tabClickListener = new TabClickListener();

            // The pager must have its adapter set before this call, or a NullPointerException is
            // thrown here.
            Objects.requireNonNull(adapter);
            // One tab for each of the four pages
            for (int i = 0; i < 4; i++) {
                TextView tabView = new TextView(getContext());
                tabView.setGravity(Gravity.CENTER);
                tabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                tabView.setTypeface(Typeface.DEFAULT_BOLD);

                TypedValue outValue = new TypedValue();
                // Resolving with references followed gives a drawable resource id, so each tab
                // shows the theme's pressed feedback.
                getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground,
                        outValue, true);
                tabView.setBackgroundResource(outValue.resourceId);

                tabView.setAllCaps(true);

                // 16dp padding on every side, which is 48 px at density 3.0.
                int padding = (int) (16 * getResources().getDisplayMetrics().density);
                tabView.setPadding(padding, padding, padding, padding);

                // Titles come from the tab_names resource, not from the adapter. The adapter must
                // be a TabsHost.TabsAdapter, or the cast throws ClassCastException.
                String[] titles = ((TabsHost.TabsAdapter) adapter).owner.getResources().getStringArray(R.array.tab_names);
                // An index past the end of the array gets a numbered label; index 3 with only
                // three names gives "Item 4".
                String title = (i < titles.length ? titles[i] : "Item " + (i + 1));
                tabView.setText(title);

                tabView.setOnClickListener(tabClickListener);

                tabStrip.addView(tabView);
            }
        }
    }

    /**
     * Set a {@link ViewPager.OnPageChangeListener} that will be forwarded every time
     * this {@link SlidingTabLayout} detects a page change.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (viewPager != null) {
            // Once the view is attached, line the strip up with the pager's current page with no
            // partial offset.
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    /**
     * Scrolls so that the tab at tabIndex, shifted by positionOffset pixels, sits titleOffset from
     * the left edge. An empty strip or an out-of-range index does nothing.
     */
    public final void scrollToTab(int tabIndex, int positionOffset) {
        final int tabCount = tabStrip.getChildCount();
        if (tabCount == 0 || tabIndex < 0 || tabIndex >= tabCount) {
            return;
        }

        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            // Example: tab left 300, offset 0, titleOffset 48 gives a scroll of 252.
            int targetScrollX = selectedChild.getLeft() + positionOffset;

            if (tabIndex > 0 || positionOffset > 0) {
                // If we're not at the first child and are mid-scroll, make sure we obey the offset
                targetScrollX -= titleOffset;
            }

            scrollTo(targetScrollX, 0);
        }
    }

    /**
     * Keeps the strip's indicator and scroll position in step with the pager, then passes each
     * callback on to pageChangeListener when one is set.
     */
    public final class InternalPageChangeListener implements ViewPager.OnPageChangeListener {
        public int scrollState;

        @Override
        public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabCount = tabStrip.getChildCount();
            if ((tabCount == 0) || (position < 0) || (position >= tabCount)) {
                return;
            }

            // Position and fraction together let the strip draw the indicator partway toward the
            // next tab.
            tabStrip.selectedPosition = position;
            tabStrip.selectionOffset = positionOffset;
            tabStrip.invalidate();

            View selectedTitle = tabStrip.getChildAt(position);
            // Turns the swipe fraction into pixels of this tab's width; 0.25 of a 200 px tab gives
            // 50.
            int extraOffset = (selectedTitle != null)
                    ? (int) (positionOffset * selectedTitle.getWidth())
                    : 0;
            scrollToTab(position, extraOffset);

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public final void onPageScrollStateChanged(int state) {
            // Stored so that onPageSelected can tell whether a drag or settle is already moving the indicator.
            scrollState = state;

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public final void onPageSelected(int position) {
            // While the pager is dragging or settling, onPageScrolled already moves the indicator,
            // so the jump happens only when the pager is idle.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.selectedPosition = position;
                tabStrip.selectionOffset = 0f;
                tabStrip.invalidate();
                scrollToTab(position, 0);
            }

            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

    }

    public final class TabClickListener implements OnClickListener {
        @Override
        public final void onClick(View v) {
            // Matches the clicked view to a tab by identity; a view that is not in the strip is
            // ignored.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                if (v == tabStrip.getChildAt(i)) {
                    // viewPager is not null here, because tabs exist only after setViewPager was
                    // called with a pager.
                    viewPager.setCurrentItem(i);
                    return;
                }
            }
        }
    }

}

/*
 * Draws the decorations under and between the tab title views that it holds as children: a thick
 * underline under the selected tab, a thin border along the whole bottom edge, and short vertical
 * separators between titles. SlidingTabLayout writes selectedPosition and selectionOffset as the
 * pager scrolls and then calls invalidate. Each onDraw reads that shared state to slide the
 * underline, and blend its color, between the current tab and the next. Colors come from the
 * SimpleTabColorizer arrays and are indexed cyclically by tab or gap position.
 */
package uk.org.dradafen.cast.castLocal.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

public final class SlidingTabStrip extends LinearLayout {

    /**
     * Alpha for the bottom border; it is combined with the RGB of the theme's foreground color, so
     * the border takes that hue at partial opacity.
     */
    private static final byte DEFAULT_BOTTOM_BORDER_COLOR_ALPHA = 0x26;
    private static final int SELECTED_INDICATOR_THICKNESS_DIPS = 8;
    private static final int DEFAULT_SELECTED_INDICATOR_COLOR = 0xFF33B5E5;

    public final int bottomBorderThickness;
    public final Paint bottomBorderPaint;

    public final int selectedIndicatorThickness;
    public final Paint selectedIndicatorPaint;

    public final Paint dividerPaint;
    public final float dividerHeightFraction;

    public int selectedPosition;
    public float selectionOffset;

    public SlidingTabLayout.TabColorizer customTabColorizer;
    public final SimpleTabColorizer defaultTabColorizer;

    public SlidingTabStrip(Context context) {
        super(context, null);
        // A LinearLayout, being a ViewGroup, skips onDraw by default; clearing this flag is what
        // makes the indicator, border and separators appear.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        // The foreground color resolved from the theme supplies the RGB for both the bottom border
        // and the default divider color, each with its own alpha.
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
        final int themeForegroundColor = outValue.data;

        final int defaultBottomBorderColor = Color.argb(DEFAULT_BOTTOM_BORDER_COLOR_ALPHA,
                Color.red(themeForegroundColor), Color.green(themeForegroundColor),
                Color.blue(themeForegroundColor));

        defaultTabColorizer = new SimpleTabColorizer();
        // Single-element arrays: with the modulo lookups in onDraw, every tab and every gap gets
        // this same color.
        defaultTabColorizer.selectedIndicatorColors = new int[]{DEFAULT_SELECTED_INDICATOR_COLOR};
        defaultTabColorizer.dividerColors = new int[]{Color.argb(32,
                Color.red(themeForegroundColor), Color.green(themeForegroundColor),
                Color.blue(themeForegroundColor))};

        // Dip sizes become pixels by multiplying by density and truncating; at density 3 the
        // border is 6 px and the indicator 24 px thick.
        bottomBorderThickness = (int) (2 * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(defaultBottomBorderColor);

        selectedIndicatorThickness = (int) (SELECTED_INDICATOR_THICKNESS_DIPS * density);
        selectedIndicatorPaint = new Paint();

        dividerHeightFraction = 0.5f;
        dividerPaint = new Paint();
        dividerPaint.setStrokeWidth((int) (1 * density));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        // The fraction is clamped to 0..1 before scaling by the view height; with 0.5 and a height
        // of 48 px the separators are 24 px tall.
        final int dividerHeightPx = (int) (Math.min(Math.max(0f, dividerHeightFraction), 1f)
                * height);
        final SlidingTabLayout.TabColorizer tabColorizer = customTabColorizer != null
                ? customTabColorizer
                : defaultTabColorizer;

        // Thick colored underline below the current selection
        if (childCount > 0) {
            // selectedPosition is used directly as a child index, so whenever children exist it
            // must lie within 0..childCount-1.
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int[] indicatorColors = ((SimpleTabColorizer) tabColorizer).selectedIndicatorColors;
            // Colors repeat cyclically: with two colors, tabs 0, 1 and 2 get colors 0, 1 and 0.
            int color = indicatorColors[selectedPosition % indicatorColors.length];

            // The underline moves and is tinted only while the pager is part way toward a
            // following tab; on the last tab there is no next title to move toward.
            if (selectionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int[] nextIndicatorColors = ((SimpleTabColorizer) tabColorizer).selectedIndicatorColors;
                int nextColor = nextIndicatorColors[(selectedPosition + 1) % nextIndicatorColors.length];
                if (color != nextColor) {
                    // Blend the two colors by the selection offset
                    final float inverseRatio = 1f - selectionOffset;
                    // Linear blend per channel: with offset 0.25, a red of 0 and a next red of 200
                    // give 200*0.25 + 0*0.75 = 50; Color.rgb makes the result fully opaque.
                    float r = (Color.red(nextColor) * selectionOffset) + (Color.red(color) * inverseRatio);
                    float g = (Color.green(nextColor) * selectionOffset) + (Color.green(color) * inverseRatio);
                    float b = (Color.blue(nextColor) * selectionOffset) + (Color.blue(color) * inverseRatio);
                    color = Color.rgb((int) r, (int) g, (int) b);
                }

                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(selectedPosition + 1);
                // The edges interpolate the same way: a current left of 0, a next left of 100 and
                // an offset of 0.25 put the left edge at 25.
                left = (int) (selectionOffset * nextTitle.getLeft() +
                        (1.0f - selectionOffset) * left);
                right = (int) (selectionOffset * nextTitle.getRight() +
                        (1.0f - selectionOffset) * right);
            }

            selectedIndicatorPaint.setColor(color);

            // The indicator sits flush with the bottom and is drawn before the border, so the
            // border paints over its lowest rows.
            canvas.drawRect(left, height - selectedIndicatorThickness, right,
                    height, selectedIndicatorPaint);
        }

        // Thin underline along the entire bottom edge
        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);

        // Vertical separators between the titles
        int separatorTop = (height - dividerHeightPx) / 2;
        // There is one separator per gap, so childCount-1 lines; each sits at the right edge of
        // the tab to its left and is vertically centred by separatorTop.
        for (int i = 0; i < childCount - 1; i++) {
            View child = getChildAt(i);
            int[] dividerColors = ((SimpleTabColorizer) tabColorizer).dividerColors;
            dividerPaint.setColor(dividerColors[i % dividerColors.length]);
            canvas.drawLine(child.getRight(), separatorTop, child.getRight(),
                    separatorTop + dividerHeightPx, dividerPaint);
        }
    }

    /**
     * Holds the two color arrays that onDraw reads; both must be non-empty, because their lengths
     * are used as modulo divisors.
     */
    public static final class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {

        public int[] selectedIndicatorColors;
        public int[] dividerColors;

    }

}

/*
 * An image view that keeps a fixed ratio of height to width, read from its layout attributes. On
 * each measure pass it takes the width the parent offers, or the height when the width is zero,
 * and computes the other side from the ratio.
 */
package uk.org.dradafen.cast.castLocal.ScaledImageView;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatImageView;

import uk.org.dradafen.cast.castLocal.ptc.R;

public class ScaledImageView extends AppCompatImageView {
    public float aspectRatio;

    public ScaledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ScaledImageView, 0, 0);

        try {
            // The ratio is height divided by width, as onMeasure multiplies the width by it. It
            // defaults to 1.0, giving a square view when the attribute is absent.
            aspectRatio = attributes.getFloat(R.styleable.ScaledImageView_aspectRatio, 1.0f);
        } finally {
            attributes.recycle();
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        int wValue = 0;
        int hValue = 0;

        // Derive the missing dimension from the known one using the aspect ratio
        if (w != 0) {
            wValue = w;
            // Example: width 400 with ratio 0.5625 gives height (int)225.0 = 225; the cast
            // truncates any fraction.
            hValue = (int)((double) w * aspectRatio);
        } else {
            // Reached only when the offered width is zero; height 225 with ratio 0.5625 gives
            // width 400.
            wValue = (int)((double) h / aspectRatio);
            hValue = h;
        }

        Log.d("ScaledImageView", "Spec " + wValue + " x " + hValue);

        // The parent's original modes are kept, so only the sizes change before the normal image
        // view measuring runs.
        super.onMeasure(MeasureSpec.makeMeasureSpec(wValue, wMode), MeasureSpec.makeMeasureSpec(hValue, hMode));
    }
}

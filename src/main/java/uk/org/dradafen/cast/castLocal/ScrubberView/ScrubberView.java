/*
 * A seek bar that paints its own track as a centred, spring-back scrub control: a horizontal
 * midline, edge lines, log-spaced ticks mirrored around the middle and a circle at the current
 * progress. It registers itself as the seek bar's listener and forwards every event to one
 * optional outside listener. When a drag ends, it forwards the stop event and then snaps progress
 * back to the centre value 100.
 */
package uk.org.dradafen.cast.castLocal.ScrubberView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

import uk.org.dradafen.cast.castLocal.ptc.R;

public class ScrubberView extends AppCompatSeekBar implements SeekBar.OnSeekBarChangeListener {
    public int width;
    public int height;

    public OnSeekBarChangeListener listener = null;
    public Paint paint;

    public ScrubberView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Range 0..200 with 100 as the resting centre; onDraw divides by the literal 200.0, so a
        // different max needs that divisor changed too.
        this.setMax(200);
        this.setProgress(100);

        // Goes to super because this class's own setOnSeekBarChangeListener only stores the
        // outside listener; the seek bar itself always reports to this view.
        super.setOnSeekBarChangeListener(this);

        paint = new Paint(0);

        boolean isMarshmallowOrLater = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
        // The themed getColor overload exists only from API 23, so older devices use the
        // one-argument form.
        paint.setColor(isMarshmallowOrLater?
                context.getResources().getColor(R.color.primary, context.getTheme()):
                context.getResources().getColor(R.color.primary));
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Cached for onDraw; both stay 0 until the first layout, so nothing visible is drawn
        // before then.
        width = w;
        height = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        int halfWidth = width / 2;
        int halfHeight = height / 2;

        canvas.drawLine(0, 0, 0, height, paint);
        canvas.drawLine(0, halfHeight, width, halfHeight, paint);

        canvas.drawLine(width - 1, 0, width - 1, height, paint);

        // Progress mapped to an x pixel: progress 150 on a 400-pixel view gives 150 / 200.0 * 400
        // = 300.
        double position = this.getProgress() / 200.0 * width;
        int count = 1;
        // Logarithmically spaced tick marks on both sides of the centre
        for(double line = Math.log(1 + 1) / 2.2; line < 1.0D; line = Math.log(count + 1) / 2.2D) {
            // Tick offsets are ln(count + 1) / 2.2 of the half width: count 1 gives 0.315, count 2
            // gives 0.499, count 8 gives 0.999. Count 9 gives 1.047 and ends the loop, so 8 ticks
            // are drawn on each side.
            canvas.drawLine((float)(halfWidth + line * halfWidth), 0f, (float)(halfWidth + line * halfWidth), this.height, this.paint);
            canvas.drawLine((float)(halfWidth - line * halfWidth), 0f, (float)(halfWidth - line * halfWidth), this.height, this.paint);
            ++count;
        }

        // The knob's radius is 80% of half the height, so it fits inside the view vertically.
        canvas.drawCircle((float)position, halfHeight, (float)(halfHeight * 0.8), this.paint);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        // Only stores the outside listener, leaving this view registered with the seek bar;
        // passing null stops forwarding.
        this.listener = listener;

    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
        if (this.listener != null) {
            this.listener.onProgressChanged(seekBar, progressValue, fromUser);
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        if (this.listener != null) {
            this.listener.onStartTrackingTouch(seekBar);
        }

    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        if (this.listener != null) {
            this.listener.onStopTrackingTouch(seekBar);
        }

        // Runs after forwarding, so the outside listener sees the final drag position before the
        // reset. If the value changes, the seek bar reports the change to onProgressChanged with
        // fromUser false.
        this.setProgress(100);
    }
}

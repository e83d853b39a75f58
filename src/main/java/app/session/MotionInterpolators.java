/*
 * Shared easing curves, each a cubic Bézier from (0,0) to (1,1) set by two control points:
 * DECELERATE eases out, ACCELERATE eases in, STANDARD does both.
 */
package app.session;

import android.view.animation.Interpolator;

import androidx.core.view.animation.PathInterpolatorCompat;

public final class MotionInterpolators {
  public static final Interpolator DECELERATE = PathInterpolatorCompat.create(0.0F, 0.0F, 0.2F, 1.0F);
  public static final Interpolator ACCELERATE = PathInterpolatorCompat.create(0.4F, 0.0F, 1.0F, 1.0F);
  public static final Interpolator STANDARD = PathInterpolatorCompat.create(0.4F, 0.0F, 0.2F, 1.0F);
}

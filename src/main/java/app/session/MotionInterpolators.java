package app.session;

import android.view.animation.Interpolator;

import app.animation.Interpolators;

public final class MotionInterpolators {
  public static final Interpolator DECELERATE = Interpolators.create(0.0F, 0.0F, 0.2F, 1.0F);
  public static final Interpolator ACCELERATE = Interpolators.create(0.4F, 0.0F, 1.0F, 1.0F);
  public static final Interpolator STANDARD = Interpolators.create(0.4F, 0.0F, 0.2F, 1.0F);
}

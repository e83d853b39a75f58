package app.session;

import android.animation.Animator;

public final class AnimatorEndListener extends BaseAnimatorListener {
    public final EndCallback listener;
    public final int index;
    public int tag;
    public final Animator animator;
    
    
    @Override
    public final void onAnimationEnd(Animator animator) {
        if (!this.wasCanceled(animator)) {
            ((AnimationScheduler) AnimationScheduler.LOCAL.get()).add(this.listener);
        }
    }
    
    public AnimatorEndListener(Animator animator) {
        super();
        this.listener = new EndCallback(this);
        this.animator = animator;
        this.index = -1;
    }
}

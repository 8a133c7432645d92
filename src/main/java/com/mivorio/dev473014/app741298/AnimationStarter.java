/*
 * A Runnable that starts a given animation on a view, unless the view has been collected or is
 * GONE by the time it runs.
 */
package com.mivorio.dev473014.app741298;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable
{

    /**
     * Held weakly so a pending run does not keep the view alive.
     */
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(final View view, final Animation animation) {
        this.viewRef = new WeakReference<View>(view);
        this.animation = animation;
    }

    public void run() {
        final View view = this.viewRef.get();
        final Animation animation = this.animation;
        if (view != null && animation != null) {
            // Only GONE is skipped; an INVISIBLE view still gets the animation.
            if (view.getVisibility() == View.GONE) {
                return;
            }
            view.startAnimation(animation);
        }
    }
}

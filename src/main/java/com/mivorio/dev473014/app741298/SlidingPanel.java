/*
 * Panel layout that reads its duration from the SlidingPanel styled attributes and loads a fade
 * animation from resources when it is built. It also holds an animation listener that hides the
 * panel when an animation finishes, and a saved-state type that carries one int through a Parcel
 * alongside the superclass state.
 */
package com.mivorio.dev473014.app741298;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * Panel with a configurable duration and a fade animation that hides itself once an animation ends.
 */
public class SlidingPanel extends LinearLayout {

    private boolean animating = false;
    /**
     * Fallback value; the constructor overwrites it from the XML attribute, which itself falls
     * back to the same 300.
     */
    private int duration = 300;
    private Animation fadeAnimation = null;

    /**
     * Only the end callback acts: it sets the panel to GONE, which also removes it from layout, so
     * whichever animation this listener is attached to makes the panel disappear once it finishes.
     */
    Animation.AnimationListener animationEndListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // 300 is kept when the attribute is absent.
        duration = array.getInt(R.styleable.SlidingPanel_duration, 300);
        // The styled array is recycled straight after the single read; reading from it after
        // recycle is not allowed.
        array.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * The constructor and writeToParcel must handle fields in the same order, superclass state
     * first and then value, or the restored int is read from the wrong position.
     */
    static class SavedState extends BaseSavedState {
        int value;

        /**
         * Called by CREATOR.
         */
        private SavedState(Parcel in) {
            super(in);
            value = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(value);
        }

        /**
         * Parcelable requires a static CREATOR; the system calls it to rebuild this state from a
         * Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}

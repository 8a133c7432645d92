/*
 * ImageView that tints its image with a ColorStateList applied as a color filter, using the color
 * that matches the current drawable state. Each constructor reads the tint attribute, resolving a
 * resource reference through AppCompatResources or else reading an inline color, with SRC_IN as
 * the mode. Whenever the drawable state changes, a stateful tint is applied again; setTint swaps
 * the list and mode at runtime.
 */
package com.mivorio.dev473014.app741298;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tint;
    private PorterDuff.Mode tintMode;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set before loadTintAttributes, because applyTint reads the mode.
        this.tintMode = PorterDuff.Mode.SRC_IN;
        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.tintMode = PorterDuff.Mode.SRC_IN;
        loadTintAttributes(context, attrs, defStyleAttr);
    }

    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        try {
            if (context != null) {
                TintTypedArray array = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
                int resourceId = array.getResourceId(R.styleable.TintableImageView_tint, 0);
                // A nonzero resource id means the attribute references a color resource; zero
                // means it holds a direct color, or nothing, in which case tint stays null.
                if (resourceId != 0) {
                    tint = AppCompatResources.getColorStateList(context, resourceId);
                } else {
                    tint = array.getColorStateList(R.styleable.TintableImageView_tint);
                }
                array.recycle();
                applyTint();
            }
        } catch (Resources.NotFoundException e) {
            // Missing tint resource: leave the view untinted.
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A tint that is not stateful gives the same color in every state, so it only needs
        // applying once.
        if (tint != null && tint.isStateful()) {
            applyTint();
        }
    }

    public final void setTint(ColorStateList tintCol, PorterDuff.Mode tintMode) {
        tint = tintCol;
        this.tintMode = tintMode;
        if (tintCol != null) {
            // getColorForState falls back to 0, a fully transparent color, when no state in the
            // list matches.
            super.setColorFilter(tintCol.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        } else {
            // Once tint is null, drawableStateChanged stops applying a filter until setTint is
            // called with a non-null list.
            super.clearColorFilter();
        }
    }

    private void applyTint() {
        if (tint != null) {
            setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
        }
    }
}

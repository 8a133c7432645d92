/*
 * An AdProvider for video that never loads, handles no touch and shows nothing inline. Every
 * method returns a constant false or 0.
 */
package com.mivorio.dev473014.app741298;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NullVideoAd extends AdProvider {

    @Override
    protected final boolean isLoaded() {
        return false;
    }

    @Override
    protected final boolean handleTouch(Activity activity, View view) {
        return false;
    }

    @Override
    protected final int getType() {
        // Returns type code 0, identical to the other null providers in this package.
        return 0;
    }

    @Override
    public final boolean showInline(final Activity activity, final ViewGroup bannerHolder, final int minWidthDp) {
        return false;
    }
}

package com.mivorio.dev473014.app741298;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * An ad network as AdManager sees it: it may have an ad loaded, may take touches on its ad view,
 * and may show an inline ad in a holder.
 */
public abstract class AdProvider {

    /**
     * Whether an ad is loaded and ready to show.
     */
    protected abstract boolean isLoaded();

    /**
     * Handles a touch on the provider's ad view; true when it was consumed.
     */
    protected abstract boolean handleTouch(Activity activity, View view);

    /**
     * The kind of ad this provider serves.
     */
    protected abstract int getType();

    /**
     * Shows an inline ad at least minWidthDp wide in bannerHolder; true when an ad was shown.
     */
    public abstract boolean showInline(Activity activity, ViewGroup bannerHolder, int minWidthDp);
}

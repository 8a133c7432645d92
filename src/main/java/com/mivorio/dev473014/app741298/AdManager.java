/*
 * Keeps the last screen and ad holder weakly and asks each provider in turn until one shows an
 * inline ad; the provider that succeeds is remembered and logged as a banner ad. loadContentAd
 * starts a request, resume retries it only while nothing is shown, and reset drops it. All state
 * is static and shared by every screen, so a new request replaces the previous one.
 */
package com.mivorio.dev473014.app741298;

import android.app.Activity;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Fills a screen's content-ad holder through the ad providers, asked in turn. The app has only
 * null providers, so nothing is ever shown and the holder stays as the layout left it.
 */
public final class AdManager {

    /**
     * The narrowest inline ad, in dp, that a provider is asked to fill: the standard banner width.
     */
    private static final int MIN_WIDTH_DP = 320;

    /**
     * Asked in this order; the first one that shows an ad fills the holder.
     */
    private static final AdProvider[] PROVIDERS = { new NullNativeAd(), new NullBannerAd() };

    /**
     * The screen and holder of the last request, held weakly so a finished screen is not kept.
     */
    private static WeakReference<Activity> activityRef;
    private static WeakReference<LinearLayout> holderRef;

    /**
     * The provider whose ad fills the holder; null while nothing is shown.
     */
    private static AdProvider shownProvider;

    private AdManager() { }

    /**
     * Remembers the screen and its holder and asks the providers to fill it. A null holder
     * (a layout without one) shows nothing.
     */
    public static void loadContentAd(final Activity activity, final LinearLayout holder) {
        activityRef = new WeakReference<Activity>(activity);
        holderRef = new WeakReference<LinearLayout>(holder);
        // Cleared before asking, so a provider that showed in an earlier holder does not stop
        // resume from retrying this one.
        shownProvider = null;
        fillHolder();
    }

    /**
     * Called when a screen comes back: asks the providers again if nothing fills the last holder.
     */
    public static void resume() {
        if (shownProvider == null) {
            fillHolder();
        }
    }

    /**
     * Forgets the last request and its ad, so resume does nothing until the next loadContentAd.
     */
    public static void reset() {
        activityRef = null;
        holderRef = null;
        shownProvider = null;
    }

    /**
     * The holder of the last request; null after reset or once the holder is gone.
     */
    static LinearLayout getHolder() {
        return holderRef != null ? holderRef.get() : null;
    }

    private static void fillHolder() {
        final Activity activity = activityRef != null ? activityRef.get() : null;
        final LinearLayout holder = getHolder();
        // The activity or holder may have been collected, or the holder was null. Then no provider
        // is asked and shownProvider stays null, so a later resume tries again.
        if (activity == null || holder == null) {
            return;
        }
        for (AdProvider provider : PROVIDERS) {
            // A provider that returns false lets the loop go on; if none succeeds, nothing is
            // logged.
            if (provider.showInline(activity, holder, MIN_WIDTH_DP)) {
                shownProvider = provider;
                AnalyticsTracker.logBannerAd();
                return;
            }
        }
    }
}

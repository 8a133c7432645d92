/*
 * Static helpers that report events to Flurry analytics and tag each event with this app's package
 * name. Callers use the class directly, with no instance or setup of their own.
 */
package com.mivorio.dev473014.app741298;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Every logging call is skipped unless FlurryAgent.isSessionActive() returns true.
 */
public final class AnalyticsTracker {

    public static boolean isEnabled() {
        return FlurryAgent.isSessionActive();
    }

    /**
     * Opens no session itself; when one is already active it only records a Flurry page view.
     */
    public static void startSession() {
        if (FlurryAgent.isSessionActive()) {
            FlurryAgent.onPageView();
        }
    }

    public static void logPageView(final String activityType) {
        if (FlurryAgent.isSessionActive()) {
            // Each call builds a new map. activity_type is added only for a non-null, non-empty
            // string, so logPageView(null) and logPageView("") both send just package_name.
            final Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("package_name", "com.mivorio.dev473014.app741298");
            if (activityType != null && !activityType.equals("")) {
                parameters.put("activity_type", activityType);
            }
            FlurryAgent.logEvent("page_view", parameters);
        }
    }

    public static void logBannerAd() {
        if (FlurryAgent.isSessionActive()) {
            final Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("package_name", "com.mivorio.dev473014.app741298");
            FlurryAgent.logEvent("banner_ad", parameters);
        }
    }
}

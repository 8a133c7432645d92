package com.mivorio.dev473014.app741298;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

/**
 * Every logging call is skipped unless a.a() returns true.
 */
public final class AnalyticsTracker {

    public static boolean isEnabled() {
        return a.a();
    }

    public static void startSession() {
        if (a.a()) {
            a.b();
        }
    }

    public static void logPageView(final String activityType) {
        if (a.a()) {
            final Map<String, String> parameters = new HashMap<String, String>();
            // Every event carries the package name as package_name.
            parameters.put("package_name", "com.mivorio.dev473014.app741298");
            // Null and empty types are left out, so the map may hold only package_name.
            if (activityType != null && !activityType.equals("")) {
                parameters.put("activity_type", activityType);
            }
            a.a("page_view", parameters);
        }
    }

    public static void logBannerAd() {
        if (a.a()) {
            final Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("package_name", "com.mivorio.dev473014.app741298");
            a.a("banner_ad", parameters);
        }
    }
}

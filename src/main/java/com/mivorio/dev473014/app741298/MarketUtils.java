/*
 * Builds and opens store links for Market216692. The static store setting picks which link form
 * the caller uses: isAmazonStore() and usesCustomStoreLink() test it, getAmazonLinkPath() and
 * getCustomStoreLink() turn a Play sublink into that store's form, and openMarketLink() views the
 * app link with the web link as a fallback.
 */
package com.mivorio.dev473014.app741298;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens store links for Market216692. Which store the app links to is a plain setting here:
 * Google Play unless set to the Amazon Appstore or to a custom store.
 */
public final class MarketUtils {

    /**
     * The stores the app can link to.
     */
    enum Store { PLAY, AMAZON, CUSTOM }

    /**
     * The store the links go to.
     */
    static Store store = Store.PLAY;

    /**
     * The custom store's base URL, to which the sublink is appended; null when none is set up.
     */
    static String customStoreBaseUrl = null;

    /**
     * Only static members; no instances.
     */
    private MarketUtils() { }

    public static boolean isAmazonStore() {
        return store == Store.AMAZON;
    }

    /**
     * The Amazon link path for a Play sublink: "android?p=" and the package named by the sublink's
     * id parameter ("details?id=com.example" gives "android?p=com.example"); "" when it names none.
     */
    public static String getAmazonLinkPath(final String sublink) {
        // A sublink with no '?' has no parameters and gives "".
        final int queryStart = sublink.indexOf('?');
        if (queryStart >= 0) {
            // Each parameter is tried in order, so "details?id=com.example&hl=en" gives
            // "android?p=com.example".
            for (String parameter : sublink.substring(queryStart + 1).split("&")) {
                // startsWith rejects "xid=...", and the length check skips a bare "id=", so
                // "details?id=" gives "".
                if (parameter.startsWith("id=") && parameter.length() > 3) {
                    return "android?p=" + parameter.substring(3);
                }
            }
        }
        return "";
    }

    public static boolean usesCustomStoreLink() {
        return store == Store.CUSTOM;
    }

    /**
     * The custom store's link for a sublink: its base URL followed by the sublink; null when no
     * base URL is set up.
     */
    public static String getCustomStoreLink(final Context context, final String sublink) {
        // The sublink is appended as is, with no separator added.
        return customStoreBaseUrl != null ? customStoreBaseUrl + sublink : null;
    }

    /**
     * Views appUri (the store app's link); if no app handles it, views webUrl; if nothing handles
     * that either, says so in a toast.
     */
    public static void openMarketLink(final Context context, final String appUri, final String webUrl) {
        try {
            // The store app's scheme usually has no handler when the store app is missing, which
            // is what sends control to the web fallback.
            context.startActivity(viewIntent(context, appUri));
        } catch (ActivityNotFoundException e) {
            try {
                // The web URL normally opens in a browser.
                context.startActivity(viewIntent(context, webUrl));
            } catch (ActivityNotFoundException e2) {
                // Reached only when neither link has a handler; the toast is the user's only
                // feedback.
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static Intent viewIntent(final Context context, final String uri) {
        // Uri.parse does not check the string, so a malformed link surfaces only as
        // ActivityNotFoundException when it is started.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // A context that is not an activity has no task to start the store in.
        if (!(context instanceof Activity)) {
            // Without this flag, startActivity from a non-activity context throws instead of
            // opening the store.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}

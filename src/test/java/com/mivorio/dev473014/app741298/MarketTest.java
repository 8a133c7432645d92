/*
 * Each test runs Market216692.runIntent on the application and reads back the activity it started.
 * The static fields MarketUtils.store and customStoreBaseUrl choose the link, and resetStore
 * restores PLAY with no custom url after each test because those fields outlive a test. handles
 * registers a stand-alone viewer activity for a URI, so the web fallback can be made resolvable
 * and later removed.
 */
package com.mivorio.dev473014.app741298;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Market216692.runIntent opens the store link that MarketUtils' settings choose. */
@RunWith(RobolectricTestRunner.class)
public class MarketTest {

    private static final String SUB = "details?id=com.mivorio.dev473014.app741298";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetStore() {
        MarketUtils.store = MarketUtils.Store.PLAY;
        MarketUtils.customStoreBaseUrl = null;
    }

    /**
     * Returns null when runIntent started nothing.
     */
    private Intent open() {
        new Market216692().runIntent(app);
        return shadowOf(app).getNextStartedActivity();
    }

    private void handles(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store";
        info.activityInfo.name = "store.Viewer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), info);
    }

    @Test
    public void playLinkFallsBackToWebThenToast() {
        Intent market = open();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://" + SUB, market.getDataString());
        assertTrue((market.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // From here on, starting an intent that no activity resolves fails, so the market link is
        // refused and the web link is tried.
        shadowOf(app).checkActivities(true);
        handles("http://play.google.com/store/apps/" + SUB);
        assertEquals("http://play.google.com/store/apps/" + SUB, open().getDataString());

        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/" + SUB)), "store");
        // With neither link resolvable, nothing starts and a toast reports it.
        assertNull(open());
        assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void amazonAndCustomStores() {
        MarketUtils.store = MarketUtils.Store.AMAZON;
        assertEquals("amzn://apps/android?p=com.mivorio.dev473014.app741298", open().getDataString());
        // Keeps only the id parameter, so details?hl=en&id=x becomes android?p=x; an empty id
        // gives an empty string.
        assertEquals("android?p=x", MarketUtils.getAmazonLinkPath("details?hl=en&id=x"));
        assertEquals("", MarketUtils.getAmazonLinkPath("developer?id="));

        MarketUtils.store = MarketUtils.Store.CUSTOM;
        // CUSTOM with no base url starts nothing and shows no toast.
        assertNull(open());
        assertNull(ShadowToast.getTextOfLatestToast());
        MarketUtils.customStoreBaseUrl = "https://store.example/app/";
        assertEquals("https://store.example/app/" + SUB, open().getDataString());
    }
}

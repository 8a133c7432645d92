/*
 * Tests that both launcher screens start correctly. Audio260171, opened through the package's
 * launch intent, is checked for its title, for having no up arrow, for five rows that match its
 * resource arrays, for its player controls and for its options menu. Audio260241, the second
 * launcher entry, is checked for its title, controls and the refresh entry that only it has. Child
 * replaces the parent list, to test that up goes only to the first parent that is a declared
 * activity of this app.
 */
package com.mivorio.dev473014.app741298;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/** Both launcher screens start with their title, rows, controls and options menu. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    @Config(qualifiers = "h1000dp")
    public void launcherScreensStart() throws Exception {
        Host host = new Host();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Audio260171 a = host.launch(Audio260171.class, launch);
        ActionBar bar = a.getSupportActionBar();
        assertEquals("Audio Tracks", bar.getTitle().toString());
        // The home-as-up bit must be clear, since this launcher screen offers no up.
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        String[] titles = a.getResources().getStringArray(R.array.Audio260171_track_titles);
        String[] descriptions = a.getResources().getStringArray(R.array.Audio260171_track_descriptions);
        RecyclerView recycler = (RecyclerView) a.findViewById(R.id.recycler);
        assertEquals(5, recycler.getChildCount());
        for (int i = 0; i < 5; i++) {
            View row = recycler.getChildAt(i);
            assertEquals(titles[i], text(row, R.id.row_title));
            assertEquals(descriptions[i], text(row, R.id.row_description));
        }
        assertControls(a.findViewById(R.id.music_controls));

        Menu menu = shadowOf(a).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.share));
        assertNotNull(menu.findItem(R.id.goto_current_track));
        assertNotNull(menu.findItem(R.id.stop));
        // Shuffle has two choices and repeat has three; refresh is offered only on Audio260241.
        assertEquals(2, menu.findItem(R.id.shuffle_mode).getSubMenu().size());
        assertEquals(3, menu.findItem(R.id.repeat_mode).getSubMenu().size());
        assertNull(menu.findItem(R.id.refresh));

        Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        List<ResolveInfo> entries = host.app.getPackageManager().queryIntentActivities(query, 0);
        // The package has exactly two launcher activities, and Audio260241 resolves second.
        assertEquals(2, entries.size());
        assertEquals(Audio260241.class.getName(), entries.get(1).activityInfo.name);
        Audio260241 b = host.launch(Audio260241.class);
        assertEquals("Podcast", b.getSupportActionBar().getTitle().toString());
        assertControls(b.findViewById(R.id.music_controls));
        assertNotNull(shadowOf(b).getOptionsMenu().findItem(R.id.refresh));
    }

    private static void assertControls(View controls) {
        for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar}) {
            // All six controls must be visible, and both time labels read "0:00" before anything
            // plays.
            assertEquals(View.VISIBLE, controls.findViewById(id).getVisibility());
        }
        assertTrue(controls.findViewById(R.id.seekbar) instanceof SeekBar);
        assertEquals("0:00", text(controls, R.id.time_current));
        assertEquals("0:00", text(controls, R.id.time_total));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A screen whose parents are set by the test. */
    public static class Child extends Audio260171 {
        /**
         * Static, so each test sets it before calling the methods on the built activity.
         */
        static String[] parents;

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }
    }

    /** Up is offered and taken only to a declared activity of this app; other names are skipped. */
    @Test
    public void upGoesToFirstReachableParent() {
        // The activity is built but not created; the up logic is called directly on the instance.
        Child child = Robolectric.buildActivity(Child.class).get();
        String missing = "com.example.Missing";
        // Neither name is a usable parent: the first class is not there at all, and AudioService
        // is not an activity.
        Child.parents = new String[] {missing, AudioService.class.getName()};
        assertFalse(child.isParentReachable());
        // Returning false means the home item was not handled, so no up intent is started.
        assertFalse(child.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));

        // Audio260241 is the first reachable name, so up goes there and not to Audio260171, which
        // comes later in the list.
        Child.parents = new String[] {missing, Audio260241.class.getName(), Audio260171.class.getName()};
        assertTrue(child.isParentReachable());
        assertTrue(child.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(child).getNextStartedActivity();
        assertEquals(Audio260241.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP brings back the parent that is already open, and the child finishes itself.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(child.isFinishing());
    }
}

/*
 * Drives the real screens, the playback service and the managers on a 1200dp-tall configuration.
 * At that height the RecyclerView lays out every row, so titles and currentRow can read all rows
 * from its children. start and Host.launch open screens. serveUntil pumps the host until a
 * condition holds or ten seconds pass. managerBroadcasts keeps only Audio260241's manager
 * broadcasts, with the prefix stripped. The tests check three things: a screen's own index moves
 * without touching the service's list; the mode buttons and menu items change the service's list
 * and survive a restart; and the feed screen expands, saves, reloads and refreshes with the
 * expected broadcasts.
 */
package com.mivorio.dev473014.app741298;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Playlists, controls, modes and the podcast feed (a tall screen, so that every row is laid out) through the screens, the playback service and the playlist managers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class PlaylistScreenTest {

    /**
     * Removing this prefix leaves the bare broadcast name, such as PLAYLIST_SAVED.
     */
    private static final String MANAGER = "com.mivorio.dev473014.app741298.Audio260241.PlaylistManager.broadcast.";
    /**
     * The rows shown once the feed is expanded: the two asset entries, then the three episodes.
     */
    private static final List<String> EXPANDED = Arrays.asList("Welcome", "Outro",
            "Episode 1: Getting Started", "Episode 2: Going Further", "Episode 3: Wrapping Up");

    /**
     * Not final, because the restart test replaces it with a fresh Host.
     */
    private Host host = new Host();

    /** Starts a screen as Host.launch does, keeping its controller so that it can be stopped. */
    private <T extends Activity> ActivityController<T> start(Class<T> cls) throws Exception {
        // setup() runs the activity through to resumed. The controller is returned so that a test
        // can later pause, stop and destroy the screen.
        ActivityController<T> controller = Robolectric.buildActivity(cls, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClassName(host.app, cls.getName())).setup();
        host.serve();
        return controller;
    }

    /** Serves until done, as a manager's first run may keep its worker busy for a while. */
    private void serveUntil(Callable<Boolean> done) throws Exception {
        // On timeout the loop just ends, and the assertion that follows reports the failure.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < deadline) {
            host.serve();
        }
    }

    private static List<String> titles(Activity a) {
        RecyclerView recycler = (RecyclerView) a.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // Only child views are read, so only rows that were laid out count; the tall screen keeps
        // all of them on screen.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** The position of the row drawn as current, -1 if none. */
    private static int currentRow(Activity a) {
        RecyclerView recycler = (RecyclerView) a.findViewById(R.id.recycler);
        int current = -1;
        for (int i = 0; i < recycler.getChildCount(); i++) {
            if (recycler.getChildAt(i).isActivated()) {
                // Fails if more than one row is drawn as current.
                assertEquals(-1, current);
                current = recycler.getChildAdapterPosition(recycler.getChildAt(i));
            }
        }
        return current;
    }

    private static void tap(Activity a, int id) {
        // performClick returns true only when a listener handled the click. Idling 100 ms lets
        // posted work such as toasts and row redraws run.
        assertTrue(a.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private List<String> managerBroadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (intent.getAction().startsWith(MANAGER)) {
                actions.add(intent.getAction().substring(MANAGER.length()));
            }
        }
        return actions;
    }

    /** The screen opens with its title, the rows of its arrays, the controls and the menu. */
    @Test
    public void nextAndPreviousMoveTheLocalIndexWhileTheServiceHoldsAnotherList() throws Exception {
        // The first screen starts the service on its own list; the second screen must leave that
        // list in place.
        host.launch(Audio260171.class);
        Playlist other = host.service(AudioService.class).getPlaylist();
        assertNotNull(other);
        Audio260241 a = host.launch(Audio260241.class);
        serveUntil(() -> titles(a).size() == 5);
        assertEquals(EXPANDED, titles(a));
        assertSame(other, host.service(AudioService.class).getPlaylist());
        // Nothing is current at first. next goes to 0, then 1; previous twice goes 1, 0, then
        // wraps to 4.
        assertEquals(-1, currentRow(a));
        tap(a, R.id.next);
        assertEquals(0, currentRow(a));
        tap(a, R.id.next);
        assertEquals(1, currentRow(a));
        tap(a, R.id.prev);
        tap(a, R.id.prev);
        assertEquals(4, currentRow(a));
        // The taps start no service, and the service's list keeps index -1.
        assertNull(shadowOf(host.app).getNextStartedService());
        assertSame(other, host.service(AudioService.class).getPlaylist());
        assertEquals(-1, other.getCurrentIndex());
    }

    /**
     * The shuffle and repeat buttons (with their toasts) and the options-menu submenus set
     * the modes of the list the service plays; a restarted app builds its list with them.
     */
    @Test
    public void shuffleAndRepeatChangeTheModesAndPersistAcrossARestart() throws Exception {
        ActivityController<Audio260171> controller = start(Audio260171.class);
        Audio260171 a = controller.get();
        Playlist list = host.service(AudioService.class).getPlaylist();
        // Shuffle turns on; repeat then cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
        tap(a, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, list.shuffleMode);
        tap(a, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, list.repeatMode);
        tap(a, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, list.repeatMode);
        tap(a, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, list.repeatMode);
        // Through the menu, repeat becomes ONE_TRACK, shuffle off gives SEQUENTIAL, and shuffle on
        // restores SHUFFLE. These are the modes expected after the restart.
        assertTrue(a.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single)));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, list.shuffleMode);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, list.repeatMode);
        // The first screen is destroyed before a new Host stands for the restarted app.
        controller.pause().stop().destroy();

        host = new Host();
        AppCompatActivity b = start(Audio260171.class).get();
        Playlist restarted = host.service(AudioService.class).getPlaylist();
        assertNotSame(list, restarted);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, restarted.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, restarted.repeatMode);
        // A menu is built by hand and then prepared, so its checked items reflect the restored
        // modes.
        Menu menu = new MenuBuilder(b);
        b.onCreateOptionsMenu(menu);
        b.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
    }

    /**
     * The feed screen expands its feed and saves it; the next start within a day shows
     * the saved file without expanding; Refresh expands again.
     */
    @Test
    public void feedScreenExpandsSavesReloadsAndRefreshes() throws Exception {
        ActivityController<Audio260241> controller = start(Audio260241.class);
        // On a first start no saved file exists: NOT_LOADED, then EXPANDED, then SAVED.
        serveUntil(() -> managerBroadcasts().contains("PLAYLIST_SAVED"));
        assertEquals(EXPANDED, titles(controller.get()));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts());
        shadowOf(host.app).clearBroadcastIntents();
        controller.pause().stop().destroy();
        // Destroying the screen saves again, and that save is awaited before the file is edited.
        serveUntil(() -> managerBroadcasts().contains("PLAYLIST_SAVED"));

        File file = host.app.getFileStreamPath("Audio260241_playlist.json");
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The saved title is edited, so a reload that shows "Episode 2: Saved" proves that the
        // file was read rather than the feed expanded.
        Files.write(file.toPath(), json.replace("Going Further", "Saved").getBytes(StandardCharsets.UTF_8));
        shadowOf(host.app).clearBroadcastIntents();
        Audio260241 a = start(Audio260241.class).get();
        serveUntil(() -> managerBroadcasts().contains("PLAYLIST_LOADED"));
        assertEquals("Episode 2: Saved", titles(a).get(3));
        assertFalse(managerBroadcasts().contains("PLAYLIST_EXPANDED"));
        assertTrue(managerBroadcasts().contains("PLAYLIST_LOADED"));

        // Selecting Refresh puts a ProgressBar in the item's action view; the view is cleared once
        // the new expansion is broadcast.
        MenuItem refresh = shadowOf(a).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(a.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        serveUntil(() -> managerBroadcasts().contains("PLAYLIST_EXPANDED"));
        assertNull(refresh.getActionView());
        assertEquals(EXPANDED, titles(a));
        assertTrue(managerBroadcasts().contains("PLAYLIST_EXPANDED"));
    }
}

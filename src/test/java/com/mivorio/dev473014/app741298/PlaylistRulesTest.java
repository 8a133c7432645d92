/*
 * Tests for how playlists are stored, stepped through, typed and expanded from feeds, run under
 * Robolectric. A manager service is driven by intents that send builds, and its answer is read
 * back from the broadcasts it leaves behind. Between requests the saved JSON file is edited
 * directly to make saves that are stale, dated in the future, truncated or incomplete. The other
 * tests use Playlist and AudioItem directly: numbers gives plain remote lists for index stepping,
 * screenList builds a list from a screen's resource arrays, and a local HTTP server serves a feed.
 * The field manager is state shared with send, so a test switches it before asking another
 * manager.
 */
package com.mivorio.dev473014.app741298;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the playlist managers and screens rest on: storage, play order, track kinds, feeds. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    private static final String PKG = "com.mivorio.dev473014.app741298.";
    private static final String FILE = "Audio260171_playlist.json";
    private static final long DAY = 86400000L;

    /**
     * Shared by every helper; its app is the context for the saved file, the resource arrays and
     * the recorded broadcasts.
     */
    private final Host host = new Host();
    /** The manager that send asks; each takes its actions under its own screen's name. */
    private Class<?> manager = Audio260171_PlaylistManager.class;

    /**
     * The action is named after the manager with underscores turned into dots: for
     * Audio260171_PlaylistManager and LOAD it is PKG + "Audio260171.PlaylistManager.action.LOAD".
     * Old broadcasts are cleared first, so callers that read the broadcasts afterwards see only
     * this request's answers.
     */
    private void send(String action, long maxAge) throws Exception {
        shadowOf(host.app).clearBroadcastIntents();
        host.app.startService(new Intent(PKG + manager.getSimpleName().replace('_', '.') + ".action." + action, null, host.app, manager)
                .putExtra(PKG + "PlaylistManager.extra.FILENAME", FILE)
                .putExtra(PKG + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge)
                .putExtra(PKG + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio260171_track_files)
                .putExtra(PKG + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio260171_track_titles)
                .putExtra(PKG + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio260171_track_descriptions)
                .putExtra(PKG + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio260171_track_types));
        // Every request but CANCEL ends in a broadcast; a first run may take its worker a while.
        long deadline = System.currentTimeMillis() + 10000;
        // The do-while serves at least once, so CANCEL, which waits for no broadcast, is still
        // handed to the manager.
        do {
            host.serve();
        } while (!action.equals("CANCEL") && shadowOf(host.app).getBroadcastIntents().isEmpty()
                && System.currentTimeMillis() < deadline);
    }

    /** The manager's answer to a LOAD: LOADED, or the status its NOT_LOADED or ERROR carries. */
    private String load(long maxAge) throws Exception {
        // Reading get(0) is only valid because send cleared earlier broadcasts and stops waiting
        // once the first answer arrives.
        send("LOAD", maxAge);
        Intent answer = shadowOf(host.app).getBroadcastIntents().get(0);
        return answer.getAction().endsWith("PLAYLIST_LOADED") ? "LOADED"
                : answer.getStringExtra(PKG + "PlaylistManager.extra.STATUS");
    }

    private Playlist.PlaylistBuilder screenList() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        // The part before the slash is what the round-trip test later expects back as the list's
        // folder.
        builder.name = "Audio260171/playlist_741298_473014_260171";
        return builder.fromResources(host.app, R.array.Audio260171_track_files, R.array.Audio260171_track_titles,
                R.array.Audio260171_track_descriptions, R.array.Audio260171_track_types);
    }

    /**
     * Every item is REMOTE with a made-up URL, and the list starts with no current track (index
     * -1), so it is fit only for index and order checks.
     */
    private static Playlist numbers(int size) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            items.add(new AudioItem("http://127.0.0.1/" + i + ".mp3", "Track " + i, null, AudioItem.Source.REMOTE));
        }
        return new Playlist(items);
    }

    private void rewrite(String text) throws Exception {
        // Replaces the whole file that SAVE wrote, so each load sees exactly this text.
        Files.write(host.app.getFileStreamPath(FILE).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Keeps the saved content and changes only savedAt, so that a following load is decided by age
     * alone.
     */
    private void savedAt(long time) throws Exception {
        File file = host.app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        rewrite(json.put("savedAt", time).toString());
    }

    /**
     * A saved list round-trips with its order, index, folder, modes and track kinds; LOAD answers
     * by age (stale, future, or no limit), a missing file, bad content; a cancel wins.
     */
    @Test
    public void managerSavesAndLoadsByAgeAndReportsEachOutcome() throws Exception {
        // Nothing has been saved in the fresh app yet, so the manager reports NOT_FOUND.
        assertEquals("NOT_FOUND", load(DAY));

        Playlist.PlaylistBuilder builder = screenList();
        // Modes and index are set away from their defaults, so the round trip shows that each one
        // is stored.
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.currentIndex = 2;
        Playlist saved = builder.build();
        // SAVE takes no list in its intent; the manager saves the list handed to it through this
        // static setter.
        Audio260171_PlaylistManager.setCurrentPlaylist(saved);
        send("SAVE", 0);
        assertEquals(PlaylistStatus.SAVED, Audio260171_PlaylistManager.getStatus(host.app));
        assertEquals("LOADED", load(DAY));
        Playlist loaded = Audio260171_PlaylistManager.getCurrentPlaylist();
        // A different but equal object shows that LOAD built the list from the file rather than
        // keeping the one set above.
        assertNotSame(saved, loaded);
        assertTrue(loaded.isSamePlaylist(saved));
        assertTrue(loaded.hasSameShuffle(saved));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals("Audio260171", loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // In the screen's arrays, entry 4 is the live stream and entry 1 is titled Chime.
        assertTrue(loaded.getItem(4).source.isLiveStream());
        assertEquals("Chime", loaded.getItem(1).title);

        // 25 hours is more than DAY (24 hours), so the file is STALE. A max age of 0 sets no
        // limit, so the same file then loads.
        savedAt(System.currentTimeMillis() - 25 * 3600000L);
        assertEquals("STALE", load(DAY));
        assertEquals("LOADED", load(0));
        // A save time one hour in the future also counts as STALE.
        savedAt(System.currentTimeMillis() + 3600000L);
        assertEquals("STALE", load(DAY));
        // Truncated JSON, then valid JSON with no items, both give ERROR_LOADING.
        rewrite("{\"name\": \"Audio260171/playlist_741298_473014_260171\", \"items\": ");
        assertEquals("ERROR_LOADING", load(DAY));
        rewrite("{\"name\": \"Audio260171/playlist_741298_473014_260171\"}");
        assertEquals("ERROR_LOADING", load(DAY));

        // A fresh timestamp, so only the cancel decides the next answer.
        savedAt(System.currentTimeMillis());
        Playlist current = Audio260171_PlaylistManager.getCurrentPlaylist();
        // The cancel comes before the LOAD. The load then reports CANCELLED_LOADING and leaves the
        // current list in place.
        send("CANCEL", 0);
        assertEquals("CANCELLED_LOADING", load(DAY));
        assertSame(current, Audio260171_PlaylistManager.getCurrentPlaylist());
        // An expand sent after the cancel is also reported as cancelled.
        send("EXPAND", 0);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio260171_PlaylistManager.getStatus(host.app));

        // The other managers, twins included, answer bad content and an expand after a cancel alike.
        Audio260241_PlaylistManager.setCurrentPlaylist(saved);
        Audio260121_PlaylistManager.setCurrentPlaylist(saved);
        Audio260262_PlaylistManager.setCurrentPlaylist(saved);
        for (Class<?> other : Arrays.asList(Audio260241_PlaylistManager.class, Audio260121_PlaylistManager.class,
                Audio260262_PlaylistManager.class)) {
            // Switching manager changes the action prefix that send builds.
            manager = other;
            rewrite("{\"items\": ");
            // The message argument names which manager failed.
            assertEquals(other.getSimpleName(), "ERROR_LOADING", load(DAY));
            send("CANCEL", 0);
            send("EXPAND", 0);
            // EXPAND's send cleared any broadcasts from CANCEL, so the list holds only the
            // expand's answers, and exactly one is expected.
            List<String> answers = new ArrayList<>();
            for (Intent answer : shadowOf(host.app).getBroadcastIntents()) {
                answers.add(answer.getStringExtra(PKG + "PlaylistManager.extra.STATUS"));
            }
            assertEquals(other.getSimpleName(), Arrays.asList("CANCELLED_EXPANDING"), answers);
        }
    }

    /** next/previous under each repeat mode and reason, with wrap-around both ways. */
    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // Starting at -1: MANUAL next gives 0, previous from 0 wraps to 2, next wraps back to 0.
        // Under OFF, COMPLETED at the last index ends the list at -1.
        Playlist p = numbers(3);
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        p.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, p.getCurrentIndex());

        // ONE_TRACK: COMPLETED stays on the track, MANUAL still moves on (1 to 2), and COMPLETED
        // at the last index stays at 2.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        p.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(1, p.getCurrentIndex());
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());
        p.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(2, p.getCurrentIndex());

        // ALL_TRACKS: COMPLETED at index 2 wraps to 0.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, p.getCurrentIndex());
        // An empty list stays at -1 both ways and has no current item.
        Playlist empty = numbers(0);
        empty.next(Playlist.AdvanceReason.MANUAL);
        empty.previous();
        assertEquals(-1, empty.getCurrentIndex());
        assertNull(empty.getCurrentItem());
    }

    /**
     * Under SHUFFLE the list plays every track once from the current one, in an order other than
     * the list's, and previous retraces it; hasSameShuffle compares play orders.
     */
    @Test
    public void shuffledOrderPlaysEachTrackOnceAndPreviousRetracesIt() {
        // With 30 tracks, a shuffle that happened to keep list order is unlikely, so the listOrder
        // check is meaningful.
        Playlist p = numbers(30);
        p.setCurrentIndex(7);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The index and mode are set before shuffle, and the play order is expected to start from
        // the current track (7).
        p.shuffle();
        int[] order = new int[30];
        Set<Integer> seen = new HashSet<>();
        boolean listOrder = true;
        for (int i = 0; i < 30; i++) {
            order[i] = p.getCurrentIndex();
            seen.add(order[i]);
            // listOrder stays true only if each step went to index + 1 mod 30 (7, 8, …, 29, 0, …,
            // 6).
            listOrder &= order[i] == (7 + i) % 30;
            p.next(Playlist.AdvanceReason.MANUAL);
        }
        assertEquals(30, seen.size());
        assertEquals(7, order[0]);
        // After 30 steps the order has wrapped back to its first track.
        assertEquals(7, p.getCurrentIndex());
        assertFalse(listOrder);
        // The first previous from the start of the play order wraps to its last track (order[29]),
        // then each earlier one down to order[1].
        for (int i = 29; i > 0; i--) {
            p.previous();
            assertEquals(order[i], p.getCurrentIndex());
        }

        // The same list matches itself; a shuffled list does not match an unshuffled one; null
        // never matches; two unshuffled lists of equal length match.
        assertTrue(p.hasSameShuffle(p));
        assertFalse(p.hasSameShuffle(numbers(30)));
        assertFalse(p.hasSameShuffle(null));
        assertTrue(numbers(30).hasSameShuffle(numbers(30)));
    }

    /** The type strings of the arrays give each track its kind, and a feed makes a list expandable. */
    @Test
    public void trackTypesGiveTheItemKinds() {
        // From the screen's arrays, entry 0 is an asset, entry 3 a remote file and entry 4 a live
        // stream.
        Playlist p = screenList().build();
        AudioItem asset = p.getItem(0);
        AudioItem remote = p.getItem(3);
        AudioItem live = p.getItem(4);
        assertTrue(asset.isAsset() && !asset.isRemote() && !asset.isDownloadable());
        assertTrue(remote.isRemote() && remote.isDownloadable() && !remote.source.isLiveStream());
        assertTrue(live.isRemote() && !live.isDownloadable() && live.source.isLiveStream());
        // Spaces and capitals in the type are accepted; an unknown type with a URL gives REMOTE; a
        // null type with a bare file name gives ASSET.
        assertEquals(AudioItem.Source.FEED, AudioItem.Source.fromType(" Feed ", "feed.xml"));
        assertEquals(AudioItem.Source.REMOTE, AudioItem.Source.fromType("podcast", "http://127.0.0.1/a.mp3"));
        assertEquals(AudioItem.Source.ASSET, AudioItem.Source.fromType(null, "a.wav"));
        // Audio260241's arrays hold a feed entry; Audio260171's do not.
        assertTrue(Playlist.isExpandable(host.app, R.array.Audio260241_track_types, R.array.Audio260241_track_files));
        assertFalse(Playlist.isExpandable(host.app, R.array.Audio260171_track_types, R.array.Audio260171_track_files));

        // An item with only the same uri matches, while two empty items do not.
        assertTrue(remote.matches(new AudioItem(remote.uri, null, null, null)));
        assertFalse(AudioItem.empty().matches(AudioItem.empty()));
        Parcel parcel = Parcel.obtain();
        live.writeToParcel(parcel, 0);
        // The parcel is rewound before reading, and the read copy still has the live-stream
        // source.
        parcel.setDataPosition(0);
        assertTrue(AudioItem.CREATOR.createFromParcel(parcel).source.isLiveStream());
        parcel.recycle();
    }

    /** The shipped feed: its channel fields go to the list, its enclosures become remote tracks. */
    @Test
    public void feedEntryExpandsIntoItsEpisodes() {
        String name = "Audio260241/playlist_741298_473014_260241";
        Playlist.isExpandable(host.app, R.array.Audio260241_track_types, R.array.Audio260241_track_files);
        android.content.res.Resources res = host.app.getResources();
        // The two asset entries come first, then the three feed episodes in feed order, so index 3
        // is the second episode.
        Playlist p = new Playlist.PlaylistBuilder(name, name).addTracks(res.getStringArray(R.array.Audio260241_track_files),
                res.getStringArray(R.array.Audio260241_track_titles), res.getStringArray(R.array.Audio260241_track_descriptions),
                res.getStringArray(R.array.Audio260241_track_types)).build();
        assertEquals(5, p.size());
        assertTrue(p.getItem(1).isAsset());
        AudioItem episode = p.getItem(3);
        assertEquals(AudioItem.Source.REMOTE, episode.source);
        assertEquals("https://example.com/podcast/ep2.mp3", episode.uri);
        assertEquals("Episode 2: Going Further", episode.title);
        assertEquals("The second episode of the example podcast.", episode.description);
        assertEquals("Example Podcast", episode.album);
        assertEquals("Example Author", episode.artist);
        // The channel's title, author, description, image and category go to the list itself.
        assertEquals("Example Podcast", p.title);
        assertEquals("Example Author", p.author);
        assertEquals("A small example podcast feed with three episodes.", p.description);
        assertEquals("https://example.com/podcast/cover.png", p.artwork);
        assertEquals("Music", p.category);
    }

    /**
     * A feed URL is fetched; an item without an enclosure is skipped and the image's title is not
     * the channel's. A feed that cannot be fetched makes the build fail.
     */
    @Test
    public void feedUrlSkipsItemsWithoutEnclosureAndFailsWhenUnreadable() throws Exception {
        // The channel has title Show. Its image has a title of its own (Logo). A Trailer item has
        // no enclosure, and item One has one.
        final byte[] feed = ("<rss><channel><title>Show</title><image><url>http://127.0.0.1/c.png</url>"
                + "<title>Logo</title></image><item><title>Trailer</title></item><item><title>One</title>"
                + "<enclosure url=\"http://127.0.0.1/1.mp3\"/></item></channel></rss>").getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which is read back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            exchange.sendResponseHeaders(200, feed.length);
            exchange.getResponseBody().write(feed);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            String[] type = {"feed"};
            // One feed entry gives one track, because the Trailer is skipped; the album is Show,
            // not the image's Logo.
            Playlist p = new Playlist.PlaylistBuilder("x", "x").addTracks(new String[] {url + "/feed.xml"},
                    new String[] {"Entry"}, new String[] {""}, type).build();
            assertEquals(1, p.size());
            assertEquals("http://127.0.0.1/1.mp3", p.getItem(0).uri);
            assertEquals("Show", p.getItem(0).album);
            assertEquals("http://127.0.0.1/c.png", p.getItem(0).imageUrl);
            assertEquals("Show", p.title);
            // No context serves /gone.xml, so the fetch fails and build returns null.
            assertNull(new Playlist.PlaylistBuilder("x", "x").addTracks(new String[] {url + "/gone.xml"},
                    type, type, type).build());
        } finally {
            // Stopping in finally releases the port even when an assertion fails.
            server.stop(0);
        }
    }
}

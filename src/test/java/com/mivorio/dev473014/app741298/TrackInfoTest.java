/*
 * Tests the "Track info" entry on both screens. Each test sends a context item in group 6 with the
 * track position as its id, then waits for the first showing dialog that is not the progress
 * dialog and reads its sections. A section that is hidden reads as null. Asset and remote tracks
 * get their tags from the shadow MediaMetadataRetriever, under keys set up by tags. Live tracks
 * query a loopback HttpServer, whose answer is controlled by the volatile fields code, page and
 * gate. The server thread counts requests in hits, so a test can tell whether a status page was
 * asked for again or taken from what the screen remembered.
 */
package com.mivorio.dev473014.app741298;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The track context menu's "Track info" shows the progress dialog, then the track info
 * dialog with what the track's kind of lookup found.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio260171.class, Audio260241.class);

    private final Host host = new Host();
    /**
     * Counts requests to /7.html; it is atomic because the server thread increments it while the
     * test thread reads it.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private HttpServer server;
    /**
     * A count of zero lets the handler answer at once; the cancel test sets it to 1 to hold the
     * response.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    /**
     * Code 0 makes the handler close the connection without a response.
     */
    private volatile int code = 200;
    /**
     * As the assertions show, the fields are listeners 5, online flag 1, peak 10, maximum 100,
     * unique listeners 4 and bitrate 128 kbps, and the rest "Artist - Song, Live" is the song,
     * comma included. The page "0,0,3,100,0,64," later reads as offline with no song.
     */
    private volatile String page = "<html><body>5,1,10,100,4,128,Artist - Song, Live</body></html>";

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        Audio260171 a = host.launch(Audio260171.class);
        // The retriever gets a new descriptor of the asset: its tags are found by its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The tags are registered under the offset of morning.wav, the asset of row 0.
        tags("asset@" + a.getAssets().openFd("Audio260171/morning.wav").getStartOffset());
        Dialog d = trackInfo(a, 0);
        assertEquals("Morning", text(d, R.id.title_text));
        assertEquals("Ann", text(d, R.id.artist_text));
        assertEquals("Dawn", text(d, R.id.album_text));
        assertEquals("2001", text(d, R.id.year_text));
        // An asset track has no status section; the title and description come from the item
        // itself.
        assertNull(text(d, R.id.shoutcast_text));
        assertEquals("A short tone in A", text(d, R.id.description_text));
    }

    @Test
    public void remoteTrackShowsTagsReadFromItsUrl() throws Exception {
        Audio260241 a = host.launch(Audio260241.class);
        // A remote track's tags are registered under its url, which the retriever is given
        // directly.
        tags(item(a, 2).uri);
        Dialog d = trackInfo(a, 2);
        assertEquals("Episode 1: Getting Started", text(d, R.id.title_text));
        assertEquals("Ann", text(d, R.id.artist_text));
        assertEquals("Dawn", text(d, R.id.album_text));
        assertEquals("2001", text(d, R.id.year_text));
        assertEquals("The first episode of the example podcast.", text(d, R.id.description_text));
    }

    @Test
    public void liveTrackShowsItsServersStatus() throws Exception {
        Audio260171 a = host.launch(Audio260171.class);
        statusServer(item(a, 4));
        Dialog d = trackInfo(a, 4);
        String nl = System.getProperty("line.separator");
        // The song follows the title after an empty line, joined with the system line separator.
        assertEquals("Live Radio" + nl + nl + "Artist - Song, Live", text(d, R.id.title_text));
        assertEquals("Stream is online" + nl + "Listeners: 5 (4 unique)" + nl + "Peak listeners: 10" + nl
                + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", text(d, R.id.shoutcast_text));
        // A live track shows no tag sections, only its status.
        assertNull(text(d, R.id.artist_text));
        assertEquals("A live stream from a local Shoutcast server", text(d, R.id.description_text));

        // Audio260241, its first track made a live one, with an offline server naming no song.
        Activity b = host.launch(Audio260241.class);
        // The first server is stopped before statusServer binds a new one, and the page now
        // describes an offline server with no song.
        server.stop(0);
        page = "<html><body>0,0,3,100,0,64,</body></html>";
        statusServer(live(b));
        d = trackInfo(b, 0);
        // With no song the title stands alone, without the empty line.
        assertEquals("Welcome", text(d, R.id.title_text));
        assertEquals("Stream is offline" + nl + "Listeners: 0 (0 unique)" + nl + "Peak listeners: 3" + nl
                + "Maximum listeners: 100" + nl + "Bitrate: 64 kbps", text(d, R.id.shoutcast_text));
    }

    /**
     * A status page that fails with -1 (not a status page) or -3 (HTTP error) is not asked for
     * again, even after a rotation; after -2 (the server broke off) it is. Each time the dialog
     * shows what is known.
     */
    @Test
    public void failedStatusIsShownAndOnlyCodesMinus1AndMinus3AreRemembered() throws Exception {
        for (Class<? extends Activity> cls : SCREENS) {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls).setup();
            host.serve();
            Activity a = screen.get();
            AudioItem live = live(a);
            statusServer(live);
            String stream = live.uri;
            // Each case is the response code, the body, a uri suffix and whether the second ask
            // must reach the server again. The 404 and the page without a status are remembered;
            // the closed connection (code 0) is not.
            Object[][] cases = {{404, "Not found", "/a", false}, {200, "<html><body>no status</body></html>", "/b", false},
                    {0, "", "/c", true}};
            for (Object[] c : cases) {
                code = (Integer) c[0];
                page = (String) c[1];
                // A new uri for each case keeps what one case remembered from applying to the
                // next, while every request still reaches the same /7.html.
                live.uri = stream + c[2];
                for (int ask = 0; ask < 2; ask++) {
                    int before = hits.get();
                    Dialog d = trackInfo(a, position(a));
                    assertEquals(live.title, text(d, R.id.title_text));
                    assertNull(text(d, R.id.shoutcast_text));
                    assertEquals(live.description, text(d, R.id.description_text));
                    // The first ask always hits the server; the second hits it only in the
                    // closed-connection case.
                    assertEquals(cls + " " + c[0] + " ask " + ask, ask == 0 || (Boolean) c[3], hits.get() > before);
                }
            }
            // The page remembered (by -1) is not asked for after a rotation either.
            int before = hits.get();
            // Recreating the activity stands for a rotation; the uri suffix "/b" from the
            // remembered non-status case must still cause no request.
            a = screen.recreate().get();
            host.serve();
            live(a).uri = stream + "/b";
            trackInfo(a, position(a));
            assertEquals(before, hits.get());
            // Stopped so that the next screen's statusServer starts a fresh server.
            server.stop(0);
        }
    }

    @Test
    public void missingAssetShowsTitleAndDescriptionOnly() throws Exception {
        // Every descriptor becomes the same key, so any asset that can be opened shows the tags,
        // as the first trackInfo of each screen checks.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        tags("asset");
        for (Class<? extends Activity> cls : SCREENS) {
            Activity a = host.launch(cls);
            assertEquals("Ann", text(trackInfo(a, 1), R.id.artist_text));
            AudioItem item = item(a, 1);
            // An asset that cannot be opened gives no descriptor, so only the title and
            // description sections show.
            item.uri = "missing.wav";
            Dialog d = trackInfo(a, 1);
            assertEquals(item.title, text(d, R.id.title_text));
            assertNull(text(d, R.id.artist_text));
            assertNull(text(d, R.id.album_text));
            assertNull(text(d, R.id.year_text));
            assertEquals(item.description, text(d, R.id.description_text));
        }
    }

    @Test
    public void noItemGivesUnableToGetTrackInfoToast() throws Exception {
        for (Class<? extends Activity> cls : SCREENS) {
            Activity a = host.launch(cls);
            ShadowToast.reset();
            // The progress dialog without a track, as after a request ended while the screen
            // was being restored.
            a.showDialog(3);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheRequest() throws Exception {
        for (Class<? extends Activity> cls : SCREENS) {
            Activity a = host.launch(cls);
            statusServer(live(a));
            // The gate holds the server's reply, so the request is still in flight when the
            // progress dialog is cancelled.
            gate = new CountDownLatch(1);
            choose(a, position(a));
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
            // Waits up to 10 s until the server has received the request.
            for (int i = 0; hits.get() == 0 && i < 200; i++) {
                Thread.sleep(50);
            }
            progress.cancel();
            shadowOf(Looper.getMainLooper()).idle();
            // The gate is released only after the cancel, so any reply arrives too late.
            gate.countDown();
            server.stop(1);
            // The pause gives a late reply time to come in; the latest dialog must still be the
            // hidden progress dialog, meaning no info dialog appeared.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertSame(progress, ShadowDialog.getLatestDialog());
            assertFalse(progress.isShowing());
            // Reset so that the next screen's wait loop sees only its own request.
            hits.set(0);
        }
    }

    /** Gives the media read from source the artist Ann, album Dawn and year 2001. */
    private static void tags(String source) {
        // The key is built from the source the way the shadow does it, so a retriever given the
        // same string or transformed descriptor finds these tags.
        DataSource tags = DataSource.toDataSource(source);
        ShadowMediaMetadataRetriever.addMetadata(tags, METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(tags, METADATA_KEY_ALBUM, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(tags, METADATA_KEY_YEAR, "2001");
    }

    /** The live track: Audio260171's own, or Audio260241's first track made a live one. */
    private static AudioItem live(Activity a) {
        AudioItem item = item(a, position(a));
        item.source = AudioItem.Source.LIVE;
        return item;
    }

    private static int position(Activity a) {
        // The live track sits at row 4 on Audio260171 and at row 0 on Audio260241, which the tests
        // turn into a live one.
        return a instanceof Audio260171 ? 4 : 0;
    }

    /**
     * Serves /7.html on a free loopback port: the page with the code, or (code 0) a closed
     * connection; and points the live track at it.
     */
    private void statusServer(AudioItem live) throws IOException {
        // Port 0 on loopback gives a free port, so repeated servers within one test do not clash.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            try {
                // The wait ends after 10 s at the latest, so a gate that is never released cannot
                // block the server thread for ever.
                gate.await(10, TimeUnit.SECONDS);
                // With code 0 no headers are sent before the close, which the screen sees as a
                // server that broke off.
                if (code != 0) {
                    byte[] body = page.getBytes(StandardCharsets.UTF_8);
                    exchange.sendResponseHeaders(code, body.length);
                    exchange.getResponseBody().write(body);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared, then the connection is still
                // closed.
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        server.start();
        // The item's uri points at /stream on this port, while the status lookup asks this host
        // for /7.html, the only path served and counted.
        live.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @After
    public void stopServer() {
        // Some tests never start a server, so the field can still be null here.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Chooses "Track info" and returns the track info dialog it brings up. */
    private static Dialog trackInfo(Activity a, int position) throws InterruptedException {
        // The user closes the open dialog. Robolectric prepares a managed dialog only when it
        // creates it (Android on every showDialog), so dialog 2 is removed as well.
        Dialog open = ShadowDialog.getLatestDialog();
        if (open != null) {
            open.dismiss();
        }
        a.removeDialog(2);
        choose(a, position);
        return shownDialog();
    }

    /** Chooses "Track info" (group 6, the position as id) from the track's context menu. */
    private static void choose(Activity a, int position) {
        // Group 6 selects "Track info", and the item id carries the track position.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        a.onContextItemSelected(item);
    }

    /** The track info dialog once it shows, waiting up to 10 s; null if it does not. */
    private static Dialog shownDialog() throws InterruptedException {
        // 100 rounds of idling and a 100 ms sleep give the background lookup about 10 s.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            // The progress dialog shows first, so it is skipped until the track info dialog
            // replaces it.
            if (d != null && d.isShowing() && !(d instanceof ProgressDialog)) {
                return d;
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** The text of one of the dialog's sections, or null when the section is hidden. */
    private static String text(Dialog d, int id) {
        TextView view = d.findViewById(id);
        // Null for a hidden section lets the tests tell a hidden section apart from an empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static AudioItem item(Activity a, int position) {
        // The tests change uri and source on the returned item and expect the screen's next lookup
        // to use them.
        return ((PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }
}

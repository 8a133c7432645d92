/*
 * Drives AudioCacheService end to end against a loopback HTTP server. Each test starts service
 * intents and pumps them with Host.serve until the expected state appears. A receiver records
 * every cache broadcast as the action's last segment, plus the STATUS or FILENAME extra in
 * brackets, so a whole broadcast sequence can be compared as one string. The server counts hits
 * and answers 404 for paths ending gone.mp3. It tags .html paths as text/html and streams slow.mp3
 * without end until the release latch opens. The tests cover downloading, deleting, saving and
 * loading the index, the screens' resync on resume, error paths, cancelling and switching index
 * files.
 */
package com.mivorio.dev473014.app741298;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import com.mivorio.dev473014.app741298.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The download cache: AudioCacheService's intents against a loopback HTTP server, the
 * index file, selectFile, and the screens' sync task.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {
    /**
     * Prefix of every action and extra name used with the service; the action and extra names
     * below are built by appending to it.
     */
    static final String P = "com.mivorio.dev473014.app741298.";
    /**
     * Body of every successful response; the tests compare downloaded files against it as text.
     */
    static final byte[] AUDIO = "ID3 some audio bytes".getBytes();

    /**
     * Compact log of received broadcasts in arrival order, each as NAME or NAME(extra).
     */
    final List<String> events = new ArrayList<>();
    /**
     * The full intents behind events, kept so tests can read extras such as TO_PATH, FILE and
     * ERROR_MESSAGE.
     */
    final List<Intent> intents = new ArrayList<>();
    /**
     * Requests the server has handled; the cache-hit test needs this to stay at 1 after a second
     * DOWNLOAD.
     */
    final AtomicInteger hits = new AtomicInteger();
    /**
     * Stays closed during a test so slow.mp3 keeps streaming; tearDown opens it to end that loop.
     */
    final CountDownLatch release = new CountDownLatch(1);
    /**
     * Runs server handlers on their own threads so one endless slow.mp3 response does not block
     * other requests.
     */
    final ExecutorService pool = Executors.newCachedThreadPool();
    HttpServer server;
    String base;
    Host host;
    AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Port 0 makes the system pick a free port, which is read back below to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            hits.incrementAndGet();
            String path = ex.getRequestURI().getPath();
            // Paths ending gone.mp3 get a bodyless 404, which drives the service's HTTP error
            // branch.
            if (path.endsWith("gone.mp3")) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            ex.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of 0 makes HttpServer use chunked encoding with no fixed size, which
            // slow.mp3 needs because it never ends on its own. Every other path sends exactly
            // AUDIO.length bytes.
            ex.sendResponseHeaders(200, path.endsWith("slow.mp3") ? 0 : AUDIO.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(AUDIO);
                // A slow download: 1 KB every 50 ms until the client goes or the test ends.
                while (path.endsWith("slow.mp3") && !release.await(50, TimeUnit.MILLISECONDS)) {
                    out.write(new byte[1024]);
                    out.flush();
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.setExecutor(pool);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Reports external storage as mounted before the services are created through Host.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        // Same instance that Host delivers started intents to, so its getters see what the intents
        // did.
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        // Subscribes to every cache broadcast the tests check, each named P +
        // AudioCache.broadcast. + the listed name.
        for (String a : "ALREADY_IN_CACHE DOWNLOADING DOWNLOADED DELETED ERROR STATUS_CHANGE SAVED LOADED".split(" ")) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // STATUS wins over FILENAME, so STATUS_CHANGE shows the new state and SAVED or
                // LOADED show the index file. A broadcast with neither extra, such as DOWNLOADED,
                // is logged bare.
                String extra = intent.hasExtra(P + "extra.STATUS") ? intent.getStringExtra(P + "extra.STATUS")
                        : intent.getStringExtra(P + "extra.FILENAME");
                // Keeps only the text after the last dot; for example, P +
                // AudioCache.broadcast.DELETED is logged as DELETED.
                events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                        + (extra != null ? "(" + extra + ")" : ""));
                intents.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Opens the latch first so the slow.mp3 handler leaves its loop before the server stops
        // and the pool threads are interrupted.
        release.countDown();
        server.stop(0);
        pool.shutdownNow();
    }

    /**
     * Starts the cache service with the one named extra plus AUTOPLAY true, then serves it; the
     * first test checks that AUTOPLAY comes back on the final broadcast.
     */
    void send(String action, String extra, String value) throws Exception {
        host.app.startService(new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value).putExtra(P + "extra.AUTOPLAY", true));
        host.serve();
    }

    /**
     * Polls a condition that background downloads make true; the failure message lists the events
     * seen so far.
     */
    void until(BooleanSupplier done) throws Exception {
        // Each serve call sleeps at least five times 100 ms, so ten rounds give the service at
        // least about 5 s of real time.
        for (int i = 0; i < 10 && !done.getAsBoolean(); i++) {
            host.serve();
        }
        assertTrue("events: " + events, done.getAsBoolean());
    }

    /**
     * Joins TO_PATH and FILE of the newest broadcast whose action ends with the name; an absent
     * extra prints as null, which the assertions match. Returns null when no such broadcast
     * arrived.
     */
    String last(String action) {
        for (int i = intents.size() - 1; i >= 0; i--) {
            if (intents.get(i).getAction().endsWith("." + action)) {
                return intents.get(i).getStringExtra(P + "extra.TO_PATH") + " " + intents.get(i).getStringExtra(P + "extra.FILE");
            }
        }
        return null;
    }

    /**
     * Requests a download of url, waits for DOWNLOADED and returns the local file the service
     * reports for it.
     */
    File download(String url) throws Exception {
        send("DOWNLOAD", "FROM_URI", url);
        until(() -> cache.getStatus(url) == CacheState.DOWNLOADED);
        return new File(cache.getFilePath(url));
    }

    @Test
    public void downloadFetchesIntoCacheFolderThenAnswersAlreadyInCache() throws Exception {
        String url = base + "a.mp3";
        File file = download(url);
        // The status moves through QUEUED and DOWNLOADING, and each plain DOWNLOADING or
        // DOWNLOADED broadcast follows its status change.
        assertEquals("[STATUS_CHANGE(QUEUED), STATUS_CHANGE(DOWNLOADING), DOWNLOADING, STATUS_CHANGE(DOWNLOADED), DOWNLOADED]",
                events.toString());
        assertTrue(cache.isCached(url));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertEquals(new String(AUDIO), new String(Files.readAllBytes(file.toPath())));
        // DOWNLOADED carries the local path in TO_PATH and no FILE extra.
        assertEquals(file.getPath() + " null", last("DOWNLOADED"));
        assertTrue(intents.get(intents.size() - 1).getBooleanExtra(P + "extra.AUTOPLAY", false));

        events.clear();
        send("DOWNLOAD", "FROM_URI", url);
        // A second request for a cached url only reports READY and ALREADY_IN_CACHE.
        assertEquals("[STATUS_CHANGE(READY), ALREADY_IN_CACHE]", events.toString());
        assertEquals(file.getPath() + " null", last("ALREADY_IN_CACHE"));
        // A single hit shows the second request never reached the server.
        assertEquals(1, hits.get());
    }

    @Test
    public void deleteRemovesFileAndResetsEntry() throws Exception {
        String url = base + "a.mp3";
        File file = download(url);
        events.clear();
        send("DELETE", "FROM_URI", url);
        until(() -> !cache.isCached(url));
        assertFalse(file.exists());
        // Deleting returns the entry to READY instead of removing it.
        assertEquals(CacheState.READY, cache.getStatus(url));
        assertEquals("[STATUS_CHANGE(READY), DELETED]", events.toString());
        assertEquals(file.getPath() + " null", last("DELETED"));
    }

    @Test
    public void saveThenLoadInAFreshServiceRoundTripsTheIndex() throws Exception {
        String url = base + "a.mp3";
        // Builds an entry by hand so every saved field has a non-default value to compare after
        // loading: PAUSED, progress 1234, a generated path and the cached flag.
        cache.setStatusWithProgress(url, 1234, CacheState.PAUSED);
        cache.setPath(url, cache.generatePath(url));
        cache.setCached(url, true);
        send("SAVE_CACHE", "FILENAME", "t_cache.dat");
        assertTrue(events.toString(), events.contains("SAVED(t_cache.dat)"));

        // Built outside Host, so its entries can only come from the saved file; its broadcasts
        // still reach the receiver on the same application.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        // onStartCommand is called directly because Host routes started intents only to its own
        // instance.
        fresh.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "t_cache.dat"), 0, 1);
        host.serve();
        assertTrue(events.toString(), events.contains("LOADED(t_cache.dat)"));
        assertTrue(fresh.isCached(url));
        assertEquals(CacheState.PAUSED, fresh.getStatus(url));
        assertEquals(1234, fresh.getItem(url).progress);
        assertEquals(cache.getFilePath(url), fresh.getFilePath(url));
        assertEquals(cache.getFileName(url), fresh.getFileName(url));
        // The loaded index reports its state changes too.
        events.clear();
        fresh.setStatus(url, CacheState.PLAYING);
        host.serve();
        assertEquals("[STATUS_CHANGE(PLAYING)]", events.toString());
        // An unreadable index ends in ERROR and leaves the entries as they were.
        Files.write(host.app.getFileStreamPath("t_cache.dat").toPath(), "{not json".getBytes());
        fresh.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "t_cache.dat"), 0, 2);
        host.serve();
        // The earlier STATUS_CHANGE stays in the log, so ERROR is the only new event.
        assertEquals("[STATUS_CHANGE(PLAYING), ERROR]", events.toString());
        assertTrue(fresh.isCached(url));
    }

    @Test
    public void screenReconnectSyncsEntriesWithFilesAndPlayer() throws Exception {
        // Every source reports 60 s, so tapping a row can start real playback under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ActivityController<Audio260171> first = Robolectric.buildActivity(Audio260171.class).setup();
        host.serve();
        ((RecyclerView) first.get().findViewById(R.id.recycler)).getChildAt(0).performClick();
        host.serve();
        AudioService audio = host.service(AudioService.class);
        assertTrue(audio.isPlaying());
        String current = audio.getCurrentItem().uri;
        // other is the playlist's second track and remote its fourth.
        String other = audio.getPlaylist().getUri(1);
        String remote = audio.getPlaylist().getUri(3);
        // The remote track was downloaded but its file is gone; another row still says playing.
        cache.setPath(remote, cache.generatePath(remote));
        cache.setCached(remote, true);
        cache.setStatus(other, CacheState.PLAYING);
        // The user leaves the screen and comes back: it connects to the cache again.
        first.pause().stop().restart().resume();
        host.serve();
        // Reconnecting clears the flag of the file-less entry, keeps PLAYING only on the player's
        // current track and turns the other PLAYING row to STOPPED.
        assertFalse(cache.isCached(remote));
        assertEquals(CacheState.PLAYING, cache.getStatus(current));
        assertEquals(CacheState.STOPPED, cache.getStatus(other));

        // The second screen switches the service to its own index and reconciles its rows too.
        ActivityController<Audio260241> second = Robolectric.buildActivity(Audio260241.class).setup();
        host.serve();
        // remote is no longer an entry at all, because the service now holds the second screen's
        // index.
        assertFalse(cache.contains(remote));
        // welcome.wav and outro.wav are keys in the second screen's index.
        cache.setPath("welcome.wav", cache.generatePath("welcome.wav"));
        cache.setCached("welcome.wav", true);
        cache.setStatus("outro.wav", CacheState.STREAMING);
        second.pause().stop().restart().resume();
        host.serve();
        assertFalse(cache.isCached("welcome.wav"));
        assertEquals(CacheState.STOPPED, cache.getStatus("outro.wav"));
    }

    @Test
    public void refusedTypeAndHttpErrorEndInError() throws Exception {
        String html = base + "page.html";
        String gone = base + "gone.mp3";
        send("DOWNLOAD", "FROM_URI", html);
        send("DOWNLOAD", "FROM_URI", gone);
        // Both requests run at the same time; the wait ends only when both have failed.
        until(() -> cache.getStatus(html) == CacheState.ERROR && cache.getStatus(gone) == CacheState.ERROR);
        for (String url : new String[] {html, gone}) {
            assertFalse(cache.isCached(url));
            // Neither failure leaves a partial file at its generated path.
            assertFalse(new File(cache.getFilePath(url)).exists());
        }
        // Exactly one ERROR broadcast for each failed url.
        assertEquals(2, events.stream().filter(e -> e.equals("ERROR")).count());
        // The 404 error names the url in FILE and mentions the status code in its message.
        assertTrue(intents.toString(), intents.stream().anyMatch(i -> i.getAction().endsWith(".ERROR")
                && gone.equals(i.getStringExtra(P + "extra.FILE")) && i.getStringExtra(P + "extra.ERROR_MESSAGE").contains("404")));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String url = base + "slow.mp3";
        send("DOWNLOAD", "FROM_URI", url);
        // slow.mp3 never completes, so DOWNLOADING lasts until the cancel.
        until(() -> cache.getStatus(url) == CacheState.DOWNLOADING);
        // Called on the instance directly, not through an intent.
        cache.cancelDownload(url);
        until(() -> cache.getStatus(url) == CacheState.CANCELLED);
        assertFalse(cache.isCached(url));
        // The partly written file is removed.
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertFalse(events.contains("DOWNLOADED"));
    }

    @Test
    public void selectFileSavesTheCurrentIndexBeforeLoadingAnother() throws Exception {
        String url = base + "a.mp3";
        // The first select only loads, since there is no current index to save.
        cache.selectFile("a_cache.dat");
        host.serve();
        cache.setCached(url, true);
        // Selecting the file already in use broadcasts nothing, as the expected event list shows.
        cache.selectFile("a_cache.dat");
        host.serve();
        // The switch saves a_cache.dat with the cached flag, then loads b_cache.dat, which has no
        // entry for url.
        cache.selectFile("b_cache.dat");
        host.serve();
        assertFalse(cache.contains(url));
        cache.selectFile("a_cache.dat");
        host.serve();
        // Back on a_cache.dat, the entry saved before the switch is present again.
        assertTrue(cache.isCached(url));
        assertEquals("[LOADED(a_cache.dat), SAVED(a_cache.dat), LOADED(b_cache.dat), SAVED(b_cache.dat), LOADED(a_cache.dat)]",
                events.toString());
    }
}

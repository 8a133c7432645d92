/*
 * Drives playback through real taps and started intents. setUp gives every media source 61000 ms
 * and collects each MediaPlayer created, so last() is the player of the newest load, and the count
 * shows whether a track was loaded again. Helpers start intents with a TRACK_INDEX extra and then
 * call Host.serve. now() renders the service state plus the current title for one-line asserts.
 * The simulated looper clock is advanced with idleFor so progress updates run and tracks reach
 * their end.
 */
package com.mivorio.dev473014.app741298;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Playback: the screens, AudioService and SoundboardService joined by their
 * intents and broadcasts, with Robolectric's MediaPlayer (every source lasts 61 s); then the
 * service's state rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String AUDIO = "com.mivorio.dev473014.app741298.audio.action.";
    private static final String BOARD = "com.mivorio.dev473014.app741298.soundboard.action.";
    /**
     * Extra naming the track to act on; -1 is sent when an action names no track.
     */
    private static final String INDEX = "com.mivorio.dev473014.app741298.extra.TRACK_INDEX";

    /**
     * Every MediaPlayer created during the test, in creation order.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private Host host;
    private AudioService service;

    @Before
    public void setUp() {
        // Duration 61000 ms with no preparation delay, so prepares finish at once; tests that need
        // a Preparing state raise the delay to 10000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(61000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        host = new Host();
        service = host.service(AudioService.class);
    }

    @Test
    public void tappingARowOrPlayPlaysTheTrackAndTheScreenFollows() throws Exception {
        Audio260171 a = host.launch(Audio260171.class);
        tapRow(a, 1);
        assertEquals("Playing Chime", now(service));
        assertTrue(shadowOf(last()).isReallyPlaying());
        assertEquals("Chime", text(a, R.id.track_title));
        assertEquals("Playing", text(row(a, 1), R.id.row_status));
        assertTrue(shown(a, R.id.pause));
        assertFalse(shown(a, R.id.play));
        // 61000 ms is formatted as 1:01.
        assertEquals("1:01", text(a, R.id.time_total));
        SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
        assertEquals(61000, bar.getMax());
        // Five simulated seconds of progress updates move the bar past 4000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(bar.getProgress() >= 4000);
        assertEquals(StringUtils.formatTime(bar.getProgress()), text(a, R.id.time_current));

        // The other screen's play button, with no track chosen yet, plays its first track.
        Audio260241 b = host.launch(Audio260241.class);
        tap(b, R.id.play);
        assertEquals("Playing Welcome", now(service));
        assertEquals("Welcome", text(b, R.id.track_title));
        assertTrue(shown(b, R.id.pause));
    }

    @Test
    public void buttonsMenuAndSeekBarControlPlayback() throws Exception {
        Audio260171 a = host.launch(Audio260171.class);
        tapRow(a, 0);
        MediaPlayer morning = last();
        tap(a, R.id.pause);
        assertEquals("Paused Morning", now(service));
        assertTrue(shown(a, R.id.play));
        assertFalse(shown(a, R.id.pause));
        tap(a, R.id.play);
        assertEquals("Playing Morning", now(service));
        // Resuming reuses the same player instead of loading the track again.
        assertSame(morning, last());
        assertTrue(shown(a, R.id.pause));

        SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
        // Fires the bar's listener as a user change to 30000 ms, which the service is expected to
        // seek to.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, service.getCurrentPosition());
        assertEquals("0:30", text(a, R.id.time_current));

        tap(a, R.id.next);
        assertEquals("Chime", text(a, R.id.track_title));
        tap(a, R.id.prev);
        assertEquals("Morning", text(a, R.id.track_title));
        // Stop sits in the options menu; the empty title and 0:00 show the screen reset itself.
        shadowOf(a).clickMenuItem(R.id.stop);
        host.serve();
        assertEquals("Stopped", now(service));
        assertEquals("", text(a, R.id.track_title));
        assertEquals("0:00", text(a, R.id.time_current));
        assertTrue(shown(a, R.id.play));

        // While the service plays another list, next only moves this screen's own index.
        tapRow(a, 2);
        Audio260241 b = host.launch(Audio260241.class);
        tap(b, R.id.next);
        // Row 0 active on b means b's own index moved from no track to the first one, while the
        // service keeps playing Evening.
        assertTrue(row(b, 0).isActivated());
        assertEquals("Playing Evening", now(service));
    }

    @Test
    public void soundboardServicePlaysByItsOwnIntentsWithItsOwnRules() throws Exception {
        SoundboardService board = host.service(SoundboardService.class);
        // Two remote tracks, T0 and T1.
        board.setPlaylist(list(2));
        ShadowAudioManager focus = shadowOf((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE));
        // The first focus request is refused, yet playback is still expected to start.
        focus.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        send(SoundboardService.class, BOARD + "PLAY", 0);
        assertEquals("Playing T0", now(board));
        Object refused = focus.getLastAudioFocusRequest();

        // Play on the playing track starts it again from 0, in the same player.
        MediaPlayer t0 = last();
        // 20 s in, so a restart shows up as a position under 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        send(SoundboardService.class, BOARD + "PLAY", 0);
        assertSame(t0, last());
        assertTrue(board.getCurrentPosition() < 5000);

        // A refused focus is asked for again; once granted, never again.
        focus.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        // With focus now granted, SKIP makes a new focus request.
        send(SoundboardService.class, BOARD + "SKIP", -1);
        assertEquals("Playing T1", now(board));
        Object granted = focus.getLastAudioFocusRequest();
        assertNotSame(refused, granted);
        send(SoundboardService.class, BOARD + "REWIND", -1);
        assertEquals("Playing T0", now(board));
        send(SoundboardService.class, BOARD + "PAUSE", -1);
        assertEquals("Paused T0", now(board));
        // A second PAUSE resumes, because PAUSE toggles.
        send(SoundboardService.class, BOARD + "PAUSE", -1);
        assertEquals("Playing T0", now(board));
        // No new focus request is made once one was granted.
        assertSame(granted, focus.getLastAudioFocusRequest());
        send(SoundboardService.class, BOARD + "STOP", -1);
        assertEquals("Stopped", now(board));
        // An AudioService action sent to SoundboardService changes nothing.
        send(SoundboardService.class, AUDIO + "PLAY", 0);
        assertEquals("Stopped", now(board));
    }

    @Test
    public void interstitialPausesAndResumesOnlyWhatItPaused() throws Exception {
        Audio260171 a = host.launch(Audio260171.class);
        tapRow(a, 2);
        MediaPlayer evening = last();
        // Called as before an interstitial shows; only audio that is playing gets paused.
        InterstitialHelperBase.pauseAudioIfPlaying(a);
        host.serve();
        assertEquals("Paused Evening", now(service));
        assertTrue(shown(a, R.id.play));
        InterstitialHelperBase.resumeAudioIfPaused();
        host.serve();
        assertEquals("Playing Evening", now(service));
        // Same player, so the track continued rather than being loaded again.
        assertSame(evening, last());

        // A track the user paused stays paused.
        tap(a, R.id.pause);
        InterstitialHelperBase.pauseAudioIfPlaying(a);
        host.serve();
        InterstitialHelperBase.resumeAudioIfPaused();
        host.serve();
        assertEquals("Paused Evening", now(service));
    }

    @Test
    public void eachActionInEachState() throws Exception {
        // Three remote tracks, T0 to T2; nothing has been loaded yet, so the service starts
        // Stopped.
        service.setPlaylist(list(3));
        // Stopped: pause, seek and the interstitial pair do nothing; rewind starts the last track.
        send(AudioService.class, AUDIO + "PAUSE", -1);
        send(AudioService.class, AUDIO + "PAUSE_IF_PLAYING", -1);
        send(AudioService.class, AUDIO + "PLAY_IF_PAUSED", -1);
        service.seekTo(1000);
        assertEquals("Stopped", now(service));
        send(AudioService.class, AUDIO + "REWIND", -1);
        assertEquals("Playing T2", now(service));

        // Preparing: a stop is not undone when the released player would have been ready.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(61000, 10000));
        send(AudioService.class, AUDIO + "PLAY", 1);
        assertEquals("Preparing T1", now(service));
        send(AudioService.class, AUDIO + "STOP", -1);
        // 20 s passes the moment the released player would have finished preparing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals("Stopped", now(service));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(61000, 0));

        // Playing: play of the current track (or of none) goes on; seek moves it.
        send(AudioService.class, AUDIO + "PLAY", 1);
        MediaPlayer t1 = last();
        // Both PLAY 1 and PLAY -1 on the playing T1 leave it running in the same player.
        send(AudioService.class, AUDIO + "PLAY", 1);
        send(AudioService.class, AUDIO + "PLAY", -1);
        assertSame(t1, last());
        assertEquals("Playing T1", now(service));
        service.seekTo(20000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(20000, service.getCurrentPosition());

        // Paused: the position holds; pause toggles, play resumes, seek applies.
        send(AudioService.class, AUDIO + "PAUSE", -1);
        int at = service.getCurrentPosition();
        // Five simulated seconds pass to show the paused position does not move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("Paused T1", now(service));
        assertEquals(at, service.getCurrentPosition());
        send(AudioService.class, AUDIO + "PAUSE", -1);
        assertEquals("Playing T1", now(service));
        send(AudioService.class, AUDIO + "PAUSE", -1);
        send(AudioService.class, AUDIO + "PLAY", 1);
        assertEquals("Playing T1", now(service));
        assertSame(t1, last());
        send(AudioService.class, AUDIO + "PAUSE", -1);
        service.seekTo(40000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40000, service.getCurrentPosition());
        // ... resuming for an interstitial needs the track it paused.
        host.app.startService(new Intent(AUDIO + "PLAY_IF_PAUSED", null, host.app, AudioService.class)
                .putExtra("com.mivorio.dev473014.app741298.extra.AUDIO_ITEM", service.getPlaylist().getItem(0)));
        host.serve();
        assertEquals("Paused T1", now(service));
        send(AudioService.class, AUDIO + "SKIP", -1);
        assertEquals("Playing T2", now(service));
        // PLAY with another index while paused switches to that track.
        send(AudioService.class, AUDIO + "PAUSE", -1);
        send(AudioService.class, AUDIO + "PLAY", 0);
        assertEquals("Playing T0", now(service));
    }

    @Test
    public void endOfTrackFollowsRepeatAndShuffleModes() throws Exception {
        Playlist list = list(3);
        service.setPlaylist(list);
        // OFF: on to the next track, and at the end of the list playback stops.
        send(AudioService.class, AUDIO + "PLAY", 1);
        // Each finish idles from the current position to 1 ms past the 61 s end.
        finish();
        assertEquals("Playing T2", now(service));
        finish();
        assertEquals("Stopped", now(service));
        // After the last track under OFF, the list has no current index.
        assertEquals(-1, list.getCurrentIndex());
        // Play after the end (the play button sends index -1) starts from the first track.
        send(AudioService.class, AUDIO + "PLAY", -1);
        assertEquals("Playing T0", now(service));

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Kept to show that ONE_TRACK replays T0 in a fresh player.
        MediaPlayer first = last();
        finish();
        assertEquals("Playing T0", now(service));
        assertNotSame(first, last());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from the last track, T2, to T0.
        send(AudioService.class, AUDIO + "PLAY", 2);
        finish();
        assertEquals("Playing T0", now(service));

        // Shuffle with OFF: each track once, in the shuffled order, then stop.
        send(AudioService.class, AUDIO + "STOP", -1);
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> expected;
        // Starts from no current track, since the shuffled order is read from there.
        list.setCurrentIndex(-1);
        // Reshuffles until the first track is not T0, so the expected order cannot equal 0, 1, 2
        // and following it proves the shuffle was used.
        do {
            list.shuffle();
            expected = playOrder(list);
        } while (expected.get(0) == 0);
        send(AudioService.class, AUDIO + "PLAY", -1);
        List<Integer> played = new ArrayList<>();
        // Records each track's index while it plays, until the end of the list under OFF stops the
        // service.
        while (service.isPlaying()) {
            played.add(list.getCurrentIndex());
            finish();
        }
        assertEquals("Stopped", now(service));
        assertEquals(expected, played);
    }

    @Test
    public void repeatModeFromTheOtherScreenGovernsTheListBeingPlayed() throws Exception {
        Audio260171 a = host.launch(Audio260171.class);
        tapRow(a, 1);
        Audio260241 b = host.launch(Audio260241.class);
        tap(b, R.id.indicator_repeat);
        // The repeat tap on b changes the mode of the list a is playing, so Chime repeats instead
        // of advancing.
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        finish();
        assertEquals("Playing Chime", now(service));
    }

    @Test
    public void aPlayerErrorIsRetriedOnceForARemoteTrackThenShown() throws Exception {
        Audio260171 a = host.launch(Audio260171.class);
        // A 10 s preparation delay makes the errors arrive while the player is still preparing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(61000, 10000));
        tapRow(a, 3);
        int loaded = players.size();
        // The first error on the remote track creates exactly one new player, a single retry.
        shadowOf(last()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        host.serve();
        assertEquals(loaded + 1, players.size());
        assertEquals("Preparing Remote Sample", now(service));
        shadowOf(last()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        host.serve();
        // The second error creates no further player, so playback stops and the title shows the
        // failure.
        assertEquals(loaded + 1, players.size());
        assertEquals("Stopped", now(service));
        assertEquals("Unable to play Remote Sample", text(a, R.id.track_title));

        // An asset track is not loaded again.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(61000, 0));
        // Back to no delay; row 0 is an asset track.
        tapRow(a, 0);
        loaded = players.size();
        shadowOf(last()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        host.serve();
        // No new player was created, so asset errors are not retried.
        assertEquals(loaded, players.size());
        assertEquals("Stopped", now(service));
        assertEquals("Unable to play Morning", text(a, R.id.track_title));
    }

    /** A list of remote tracks T0, T1, ... */
    private static Playlist list(int size) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            // Remote items titled T0, T1 and so on by index, with an empty third field.
            items.add(new AudioItem("https://example.com/" + i + ".mp3", "T" + i, "", AudioItem.Source.REMOTE));
        }
        return new Playlist(items);
    }

    /** The indices in the order the list plays them, from no current track. */
    private static List<Integer> playOrder(Playlist list) {
        List<Integer> order = new ArrayList<>();
        list.setCurrentIndex(-1);
        for (int i = 0; i < list.size(); i++) {
            // MANUAL advances starting from -1 yield the play order, which follows the shuffled
            // sequence when shuffle is on.
            list.next(Playlist.AdvanceReason.MANUAL);
            order.add(list.getCurrentIndex());
        }
        list.setCurrentIndex(-1);
        return order;
    }

    private static String now(AudioService s) {
        // For example, Playing T1, or just Stopped when there is no track.
        return s.getState() + (s.hasTrack() ? " " + s.getCurrentItem().title : "");
    }

    private MediaPlayer last() {
        return players.get(players.size() - 1);
    }

    /** Lets the playing track run to its end. */
    private void finish() {
        // 61001 minus the position, such as 61001 ms from 0, just passes the 61000 ms end so
        // completion fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(61001 - service.getCurrentPosition()));
    }

    private void send(Class<? extends Service> cls, String action, int index) throws Exception {
        host.app.startService(new Intent(action, null, host.app, cls).putExtra(INDEX, index));
        host.serve();
    }

    private void tap(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        host.serve();
    }

    private void tapRow(Activity a, int position) throws Exception {
        row(a, position).performClick();
        host.serve();
    }

    /** The row at position, scrolled into view. */
    private static View row(Activity a, int position) {
        RecyclerView recycler = (RecyclerView) a.findViewById(R.id.recycler);
        // Scrolling makes the recycler bind a view for the position, and idling lets that layout
        // run before the lookup.
        recycler.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Object parent, int id) {
        // Accepts either an activity or a view such as a row.
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return String.valueOf(((TextView) view).getText());
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }
}

/*
 * Tests that a track can be set as the ringtone, notification or alarm sound, through the screens'
 * context menus and by starting SetRingtoneService directly, and that the track can be shared.
 * Each outcome is read back from the broadcast action the service sends under the SERVICE prefix,
 * from the file written to the matching public directory, from the values of the last media store
 * insert, and from the default uri for the sound type. setUp mounts storage, grants the storage
 * permission and registers MediaProvider under the media store authority, so every insert gets a
 * uri. Tests that need a refusal change one of these conditions and then restore it. ITEMS, TYPES,
 * DIRS and FLAGS are all indexed by the same sound type t.
 */
package com.mivorio.dev473014.app741298;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * A track set as ringtone, notification or alarm sound from the screens' context
 * menus, with their refusals and permission steps, SetRingtoneService's own paths, and sharing.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {

    /**
     * The trailing dot lets one prefix build both the extra keys and the broadcast actions;
     * result() strips it, so an action ending in ".RINGTONE_SET" comes back as "RINGTONE_SET".
     */
    private static final String SERVICE = "com.mivorio.dev473014.app741298.SetRingtoneService.";
    /**
     * Index 0 is ringtone, 1 notification and 2 alarm in all four arrays; assertSet depends on the
     * arrays keeping that same order.
     */
    private static final String[] ITEMS = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
    private static final int[] TYPES = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
    private static final String[] DIRS = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
    private static final String[] FLAGS = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};

    private Host host;

    @Before
    public void setUp() {
        // A new Host for every test, so started services, broadcasts and intents never carry over
        // between tests.
        host = new Host();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    /** The device's media store, as far as SetRingtoneService uses it: each row gets a uri. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Starts at 0 and is pre-incremented, so the first insert returns the given uri with id 1
         * appended, and each later insert the next id.
         */
        private int rows;

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, ++rows); }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        @Override public String getType(Uri uri) { return "audio/*"; }
    }

    /** The track row at this position, scrolled into view. */
    private static View row(Activity a, int position) {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        // Scrolling and then idling the main looper lets the row be laid out and bound; before
        // that, findViewHolderForAdapterPosition can return null for a row off screen.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens the row's context menu and chooses the entry with this title; null if not offered. */
    private static MenuItem choose(Activity a, int position, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        // Filling the menu from the row collects exactly the entries the screen offers for that
        // track in its current state.
        row(a, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                // The chosen item goes straight to the activity's handler. The caller learns
                // through the non-null return that the entry was offered.
                a.onContextItemSelected(menu.getItem(i));
                return menu.getItem(i);
            }
        }
        // Null means the screen did not offer the title for this row, for example the ringtone
        // entry on a device without a phone.
        return null;
    }

    /** Serves the started intents and waits (at most 10 s) for SetRingtoneService's broadcast. */
    private String result() throws Exception {
        host.serve();
        // 200 tries with a 50 ms sleep gives the service about 10 s to report back from its own
        // thread.
        for (int wait = 0; wait < 200; wait++) {
            // The array copy is iterated, so the broadcast list can be cleared once a result is
            // found.
            for (Intent intent : shadowOf(host.app).getBroadcastIntents().toArray(new Intent[0])) {
                if (intent.getAction().startsWith(SERVICE)) {
                    // Clearing means the next call only sees a newer result; otherwise one
                    // broadcast would answer several calls.
                    shadowOf(host.app).clearBroadcastIntents();
                    return intent.getAction().substring(SERVICE.length());
                }
            }
            Thread.sleep(50);
        }
        // Null on timeout makes the "RINGTONE_SET" check in assertSet fail.
        return null;
    }

    /** How many SetRingtoneService starts are waiting. */
    private int starts() {
        int count = 0;
        for (Intent intent : shadowOf(host.app).getAllStartedServices()) {
            // Only intents aimed at SetRingtoneService are counted, so the refusal tests can
            // assert that nothing reached the service.
            count += SetRingtoneService.class.getName().equals(intent.getComponent().getClassName()) ? 1 : 0;
        }
        return count;
    }

    private byte[] asset(String path) throws Exception {
        try (InputStream in = host.app.getAssets().open(path)) {
            // available() is taken as the whole asset size; the assertion then checks that one
            // read returned every byte.
            byte[] bytes = new byte[in.available()];
            assertEquals(bytes.length, in.read(bytes));
            return bytes;
        }
    }

    /** The stored file has the track's bytes, the store knows it with its type and it is the default. */
    private void assertSet(String result, int t, String name, byte[] bytes) throws Exception {
        assertEquals("RINGTONE_SET", result);
        // The file must sit in the public directory of type t under the track's own file name.
        File file = new File(Environment.getExternalStoragePublicDirectory(DIRS[t]), name);
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(host.app.getContentResolver()).getInsertStatements();
        // Only the last insert is checked, because earlier sets in the same test leave their own
        // inserts behind.
        ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
        assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        for (int f = 0; f < 3; f++) {
            // Exactly flag t must be true and the other two false. For t = 1 that gives
            // IS_RINGTONE false, IS_NOTIFICATION true and IS_ALARM false. A missing flag reads as
            // null and also fails.
            assertEquals(f == t, values.getAsBoolean(FLAGS[f]));
        }
        // String.valueOf turns an unset default into "null", which then fails the prefix check.
        String uri = String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPES[t]));
        // The default must be a row uri under the external audio table, such as the one
        // MediaProvider returns with an appended id.
        assertTrue(uri, uri.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
    }

    @Test
    public void setsAssetTrackAsEachSoundTypeOnBothScreens() throws Exception {
        // Row 1 of Audio260171 and row 0 of Audio260241 are asset tracks; their paths name the
        // stored file, so "Audio260171/chime.wav" is stored as chime.wav.
        Activity[] screens = {host.launch(Audio260171.class), host.launch(Audio260241.class)};
        String[] paths = {"Audio260171/chime.wav", "Audio260241/welcome.wav"};
        for (int s = 0; s < 2; s++) {
            for (int t = 0; t < 3; t++) {
                assertNotNull(choose(screens[s], s == 0 ? 1 : 0, ITEMS[t]));
                assertSet(result(), t, new File(paths[s]).getName(), asset(paths[s]));
            }
        }
    }

    @Test
    public void serviceDownloadsRemoteTrackAndReportsAMissingAsset() throws Exception {
        byte[] tone = {1, 2, 3, 4};
        // Port 0 lets the server take any free loopback port; the url below reads it back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sounds/tone.mp3", exchange -> {
            exchange.sendResponseHeaders(200, tone.length);
            exchange.getResponseBody().write(tone);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/sounds/tone.mp3";
            // A REMOTE item is downloaded from the url, and the last path segment names the file:
            // tone.mp3 in the notifications directory (index 1).
            assertSet(start(new AudioItem(url, "Tone", "", AudioItem.Source.REMOTE), "Audio260171", TYPE_NOTIFICATION), 1, "tone.mp3", tone);
        } finally {
            server.stop(0);
        }
        // Without a folder the uri is the asset path.
        assertSet(start(new AudioItem("Audio260171/evening.wav", "Evening", "", AudioItem.Source.ASSET), null, TYPE_ALARM), 2, "evening.wav", asset("Audio260171/evening.wav"));

        // An asset that cannot be opened yields the "ERROR" action instead of a set.
        assertEquals("ERROR", start(new AudioItem("missing.wav", "Missing", "", AudioItem.Source.ASSET), "Audio260171", TYPE_RINGTONE));
        // The earlier sets in this test were notification and alarm only, so the ringtone default
        // is still unset after the failure.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPE_RINGTONE));
    }

    private String start(AudioItem item, String folder, int type) throws Exception {
        // A null folder is passed as is; the case above shows that the item's uri is then used as
        // the asset path.
        host.app.startService(new Intent(host.app, SetRingtoneService.class).putExtra(SERVICE + "AUDIO_ITEM", item)
                .putExtra(SERVICE + "AUDIO_FOLDER", folder).putExtra(SERVICE + "RINGTONE_TYPE", type));
        return result();
    }

    @Test
    public void refusesLiveStreamMissingStorageAndRingtoneWithoutPhone() throws Exception {
        Audio260171 a = host.launch(Audio260171.class);
        Audio260241 b = host.launch(Audio260241.class);
        // Row 4 of Audio260171 is a live stream, which is refused with a toast and never reaches
        // the service.
        assertNotNull(choose(a, 4, ITEMS[2]));
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());

        // With no phone type the ringtone entry is no longer offered, as the assertNull below
        // checks on each screen.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        for (Activity screen : new Activity[] {a, b}) {
            // Removed storage makes the notification set fail with a toast; storage is mounted
            // again right away so the next steps are not affected.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            assertNotNull(choose(screen, 0, ITEMS[1]));
            assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

            // Resetting the toasts means the ringtone toast below cannot be matched by the earlier
            // storage toast.
            ShadowToast.reset();
            assertNull(choose(screen, 0, ITEMS[0]));
            // A ringtone menu item made before the phone went away.
            RoboMenuItem stale = new RoboMenuItem(0);
            // The screen decides by group id alone, so one bare item in the ringtone group stands
            // for the stale menu entry on both screens.
            stale.setGroupId(Audio260171.RINGTONE_MENU);
            screen.onContextItemSelected(stale);
            assertEquals("This device cannot make calls, so it has no ringtone to set", ShadowToast.getTextOfLatestToast());
        }
        // None of the refusals may have started the service.
        assertEquals(0, starts());
    }

    @Test
    public void asksForWriteSettingsThenStorageOnBothScreens() throws Exception {
        // With storage denied, each screen must ask for the permission before it starts the
        // service.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity[] screens = {host.launch(Audio260171.class), host.launch(Audio260241.class)};
        String[] paths = {"Audio260171/chime.wav", "Audio260241/outro.wav"};
        for (int s = 0; s < 2; s++) {
            Activity a = screens[s];
            ShadowActivity shadow = shadowOf(a);
            // Write settings is refused first, so the screen shows its explaining dialog before
            // anything else.
            writeSettings(AppOpsManager.MODE_ERRORED);
            assertNotNull(choose(a, 1, ITEMS[2]));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            assertEquals("package:" + host.app.getPackageName(), settings.intent.getDataString());
            // The screen must ask for write settings for this package with request code 50; the
            // result below is delivered to that same request.
            assertEquals(50, settings.requestCode);

            // Back with the grant, storage is asked for; denied, nothing starts.
            writeSettings(AppOpsManager.MODE_ALLOWED);
            // Write settings is now allowed, so on this result the screen goes on to ask for the
            // storage permission, which grant answers.
            shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
            grant(a, PackageManager.PERMISSION_DENIED);
            assertEquals(0, starts());

            // Chosen again and granted, the sound is set.
            assertNotNull(choose(a, 1, ITEMS[2]));
            // Write settings is still allowed, so choosing the entry again goes straight to the
            // storage request, and the grant lets the service run.
            grant(a, PackageManager.PERMISSION_GRANTED);
            // Both screens set row 1 as the alarm sound (index 2): chime.wav on Audio260171 and
            // outro.wav on Audio260241.
            assertSet(result(), 2, new File(paths[s]).getName(), asset(paths[s]));
        }
    }

    private void writeSettings(int mode) {
        // The mode is set for this process's uid and this package, the pair the screen checks.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    /** Answers, as the system's permission screen does, the storage permission request the screen made. */
    private static void grant(Activity a, int answer) {
        // A permission request shows up as an activity started for a result. Taking it here also
        // consumes it, so each request can be answered only once.
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        String[] names = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, names);
        // The answer carries the same names with one result each, in the form of a system reply to
        // a permission request.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {answer}));
    }

    @Test
    public void sharesTrackFromContextMenuAndOptionsMenu() throws Exception {
        Audio260171 a = host.launch(Audio260171.class);
        Audio260241 b = host.launch(Audio260241.class);
        assertNotNull(choose(a, 3, "Share"));
        // A remote track's share text is its title followed by its url; the asset track Outro
        // below is shared with its title alone.
        assertShared(a, "Listening to Remote Sample https://example.com/audio/sample.mp3");
        assertNotNull(choose(b, 1, "Share"));
        assertShared(b, "Listening to Outro");
        // With nothing playing and no track chosen, the app is named.
        shadowOf(a).clickMenuItem(R.id.share);
        // The options menu share names the app when no track has been chosen and nothing plays.
        assertShared(a, "Listening to Audio");
        shadowOf(b).clickMenuItem(R.id.share);
        assertShared(b, "Listening to Audio");

        // Every source reports a 1000 ms duration and no preparation delay, so playback of the
        // remote url can start under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        row(a, 3).performClick();
        // Serving the started intents lets playback of row 3 begin, so the options menu share then
        // names the playing track.
        host.serve();
        shadowOf(a).clickMenuItem(R.id.share);
        assertShared(a, "Listening to Remote Sample https://example.com/audio/sample.mp3");
    }

    private void assertShared(Activity a, String text) {
        // getNextStartedActivity consumes the intent, so consecutive shares are checked one by one
        // in the order they were made.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        assertEquals(text, intent.getStringExtra(Intent.EXTRA_TEXT));
    }
}

/*
 * Each intent is handled on the IntentService worker thread, one at a time. onHandleIntent reads
 * the item, asset folder and sound type extras, setSound picks the public folder for the type, and
 * copy writes the track there. setSound then registers the file in the media store and makes it
 * the default for the type. Any IOException or runtime failure along the way sends the ERROR
 * broadcast instead of RINGTONE_SET, and neither broadcast carries extras.
 */
package com.mivorio.dev473014.app741298;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The track (an asset under
 * the playlist folder, or a remote URL) is copied to the public external folder of that type,
 * added to the media store and set through RingtoneManager. RINGTONE_SET or ERROR is broadcast
 * when done.
 */
public class SetRingtoneService extends IntentService {

    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev473014.app741298.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev473014.app741298.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev473014.app741298.SetRingtoneService.RINGTONE_TYPE";

    private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev473014.app741298.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.mivorio.dev473014.app741298.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // A missing item gives null, which fails with a NullPointerException in setSound and so
        // ends in the ERROR broadcast.
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type falls back to TYPE_RINGTONE, so the ringtone folder and flag are used.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action;
        try {
            setSound(item, folder, type);
            action = BROADCAST_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            action = BROADCAST_ERROR;
        }
        Intent result = new Intent(action);
        // A receiver matches only if its filter lists CATEGORY_DEFAULT, since every category of
        // the broadcast must appear in the filter.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        final String directory;
        // Any type other than notification or alarm, including an unknown or combined value, goes
        // to the ringtones folder.
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
        }
        final File dir = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs also creates missing parent folders; if that fails, the method stops before
        // anything is copied.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // The file is named after the last path segment of the item's uri, so "sounds/bell.mp3"
        // gives bell.mp3, and a later track with the same name overwrites it.
        final File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        copy(item, folder, file);

        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The flags follow the type: an unknown type sets none of the three, even though its file
        // lands in the ringtones folder.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // A file set before is registered again, so the store holds one entry per path.
        final ContentResolver resolver = getContentResolver();
        final Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
        // insert returns null when the provider refuses the row, and this is treated as a failure.
        final Uri uri = resolver.insert(table, values);
        if (uri == null) {
            throw new IOException("Not added to the media store: " + file);
        }
        // RingtoneManager ignores, without an exception, a uri whose type the store does not
        // report as audio; reading the setting back tells whether it took.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
            throw new IOException("Not set as the default sound: " + uri);
        }
    }

    /**
     * Copies an asset (folder + "/" + uri, or the uri alone with no folder) or downloads a remote
     * track into the file.
     */
    private void copy(AudioItem item, String folder, File file) throws IOException {
        HttpURLConnection connection = null;
        final InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        } else {
            // A non-asset uri is cast to HttpURLConnection; https fits because HttpsURLConnection
            // is a subclass, but a scheme such as file: throws ClassCastException, which ends in
            // the ERROR broadcast.
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            in = connection.getInputStream();
        }
        try {
            // The output is opened only after the input, so failing to open the source never
            // creates an empty target file.
            final OutputStream out = new FileOutputStream(file);
            try {
                // Copies in 8 KB chunks; read may return fewer bytes than the buffer holds, so
                // only count bytes are written, and -1 marks the end of the stream.
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            // The input is closed and the connection dropped even when the copy throws.
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

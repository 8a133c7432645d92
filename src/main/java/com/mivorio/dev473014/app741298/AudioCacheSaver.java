/*
 * An IntentService that turns an AudioCacheMap into its JSON form and stores it under a filename;
 * AudioCacheLoader reads the same file back. Intents are handled one at a time on a worker thread,
 * and each one ends in a single broadcast whose action suffix is the outcome.
 */
package com.mivorio.dev473014.app741298;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap it is given (extra AUDIO_CACHE) as JSON to the app's private file named
 * by FILENAME, off the main thread. Broadcasts AudioCacheSaver.broadcast.SAVED, CANCELLED (no map
 * to save) or ERROR, each with the same FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev473014.app741298.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev473014.app741298.extra.AUDIO_CACHE";
    private static final String BROADCAST = "com.mivorio.dev473014.app741298.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        String result;
        if (cache == null) {
            result = "CANCELLED";
        } else {
            try {
                // The whole text is built and encoded before the file is opened, so a
                // JSONException leaves the existing file untouched.
                final byte[] data = cache.toJson().toString().getBytes("UTF-8");
                // MODE_PRIVATE replaces any earlier content of the file.
                FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            } catch (JSONException e) {
                result = "ERROR";
            }
        }

        Intent resultIntent = new Intent(BROADCAST + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(resultIntent);
    }
}

/*
 * An IntentService that loads the cache index from an app-private file and reports the result by
 * broadcast; its extras and actions must match those that AudioCacheSaver writes and that the
 * receiver listens for. Intents are handled one at a time on the service's worker thread. Every
 * outcome, success or failure, ends in exactly one broadcast that carries the filename back, so a
 * receiver can match it to its request.
 */
package com.mivorio.dev473014.app741298;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads an AudioCacheMap from the app's private JSON file named by FILENAME, off the main thread.
 * Broadcasts AudioCacheLoader.broadcast.LOADED with the same FILENAME and the map (extra
 * AUDIO_CACHE; an empty map when the file does not exist yet), or ERROR when the file cannot be
 * read.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev473014.app741298.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev473014.app741298.extra.AUDIO_CACHE";
    private static final String BROADCAST = "com.mivorio.dev473014.app741298.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        Intent resultIntent;
        try {
            AudioCacheMap cache;
            final File file = getFileStreamPath(filename);
            // A missing file is not an error: a first run gets an empty map and LOADED.
            if (file.exists()) {
                // One bad entry aborts the whole load, and no partial map is broadcast.
                cache = AudioCacheMap.fromJson(new JSONObject(readFile(file)));
            } else {
                cache = new AudioCacheMap();
            }
            resultIntent = new Intent(BROADCAST + "LOADED");
            resultIntent.putExtra(EXTRA_AUDIO_CACHE, cache);
        } catch (IOException e) {
            resultIntent = new Intent(BROADCAST + "ERROR");
        } catch (JSONException e) {
            resultIntent = new Intent(BROADCAST + "ERROR");
        } catch (IllegalArgumentException e) {
            // An unknown state name
            resultIntent = new Intent(BROADCAST + "ERROR");
        }

        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(resultIntent);
    }

    private static String readFile(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FileInputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            // Reads until read reports end of file. The bytes are decoded as UTF-8 only once all
            // of them are in, so a multi-byte character split between two reads stays whole.
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return bytes.toString("UTF-8");
    }
}

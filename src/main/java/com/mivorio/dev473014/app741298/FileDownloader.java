/*
 * Keeps queued and running downloads in a map keyed by source uri, which only the main thread
 * touches, and runs each Download on one worker thread. onStartCommand adds a request or marks one
 * cancelled. The worker fetches, broadcasts the result and calls finished(), which posts back to
 * the main thread to drop the entry and stop the service once the map is empty. Download.cancel()
 * and the copy loop share the volatile cancelled flag and connection between the two threads.
 */
package com.mivorio.dev473014.app741298;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to the file TO_PATH, one request after another on a worker thread. Sends
 * FileDownloader.broadcast.DOWNLOADING when a download starts, then DOWNLOADED (AUTOPLAY echoed),
 * CANCELLED or ERROR (with ERROR_MESSAGE), each with FROM_URI and TO_PATH. The action
 * FileDownloader.action.CANCEL with FROM_URI stops that download, queued or running. A response
 * whose MIME type is in UNACCEPTABLE_MIME_TYPES is refused. Without OVERWRITE an existing file is
 * kept and reported as downloaded. A cancelled or failed download leaves no file behind.
 */
public class FileDownloader extends Service {
    private static final String ACTION_CANCEL = "com.mivorio.dev473014.app741298.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.mivorio.dev473014.app741298.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev473014.app741298.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev473014.app741298.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev473014.app741298.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev473014.app741298.extra.AUTOPLAY";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev473014.app741298.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev473014.app741298.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev473014.app741298.extra.ERROR_MESSAGE";

    /**
     * One thread, so downloads run one at a time in the order they were requested and a cancelled
     * one waits its turn before it reports.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Created while the service is constructed on the main thread, so posted runnables run there
     * and keep the map on one thread.
     */
    private final Handler handler = new Handler();

    // Queued and running downloads by source uri; only touched on the main thread.
    private final Map<String, Download> downloads = new HashMap<String, Download>();
    /**
     * The newest start id; stopSelf with it stops the service only when no later start has
     * arrived.
     */
    private int lastStartId;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        if (intent != null) {
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // A cancel for a uri that is not in the map is ignored. A queued download stays in
                // the map and later broadcasts CANCELLED when its turn comes.
                final Download download = downloads.get(fromUri);
                if (download != null) {
                    download.cancel();
                }
            } else if (fromUri != null && !downloads.containsKey(fromUri)) {
                final Download download = new Download(intent);
                downloads.put(fromUri, download);
                executor.execute(download);
            }
        }
        // Covers requests that start nothing, such as a missing FROM_URI, a duplicate or a cancel,
        // so the service does not stay alive idle.
        if (downloads.isEmpty()) {
            stopSelf(startId);
        }
        // The system does not restart the service after the process is killed; lost downloads are
        // not resumed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops running copies at their next read and makes queued ones report CANCELLED.
        for (Download download : downloads.values()) {
            download.cancel();
        }
        // shutdown() lets queued downloads still run, which is how they send their CANCELLED
        // broadcasts.
        executor.shutdown();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called on the worker thread at the end of every run(); posting keeps all map access on the
     * main thread.
     */
    final void finished(final Download download) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Removes the entry only if it is still this object.
                if (downloads.get(download.fromUri) == download) {
                    downloads.remove(download.fromUri);
                }
                if (downloads.isEmpty()) {
                    stopSelf(lastStartId);
                }
            }
        });
    }

    /**
     * One request: fetches the uri into the file unless it is cancelled first.
     */
    final class Download implements Runnable {
        final String fromUri;
        private final String toPath;
        private final String acceptHeader;
        private final boolean autoPlay;
        private final boolean overwrite;
        private final ArrayList<String> unacceptableTypes;
        /**
         * Written by cancel() on the main thread and read by the worker in run() and the copy
         * loop.
         */
        private volatile boolean cancelled;
        /**
         * Set by the worker in fetch() and read by cancel() on the main thread; null until the
         * request is opened.
         */
        private volatile HttpURLConnection connection;

        Download(Intent intent) {
            fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            toPath = intent.getStringExtra(EXTRA_TO_PATH);
            acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            unacceptableTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        }

        final void cancel() {
            cancelled = true;
            // The copy loop stops at its next read. Disconnecting can wait for a read in progress
            // (the JVM's HttpURLConnection does), so it runs on a thread of its own, never on the
            // caller's (main) thread.
            final HttpURLConnection c = connection;
            if (c != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        c.disconnect();
                    }
                }).start();
            }
        }

        @Override
        public void run() {
            // Cancelled while queued: no request is made and no file is touched.
            if (cancelled) {
                broadcast("CANCELLED", null);
            } else {
                broadcast("DOWNLOADING", null);
                final File file = new File(toPath);
                // Without OVERWRITE an existing file counts as done, so the listener sees
                // DOWNLOADING then DOWNLOADED with no request.
                if (!overwrite && file.exists()) {
                    broadcast("DOWNLOADED", null);
                } else {
                    String errorMessage = null;
                    try {
                        errorMessage = fetch(file);
                    } catch (IOException e) {
                        // Some IOExceptions carry no message, so the exception's toString() is
                        // used instead.
                        errorMessage = (e.getMessage() != null ? e.getMessage() : e.toString());
                    }
                    // Checked before errorMessage because cancel() disconnects the connection,
                    // which can make a read throw; that download still reports CANCELLED, not
                    // ERROR.
                    if (cancelled) {
                        // Removes the partial file the copy loop left behind.
                        file.delete();
                        broadcast("CANCELLED", null);
                    } else if (errorMessage != null) {
                        file.delete();
                        broadcast("ERROR", errorMessage);
                    } else {
                        broadcast("DOWNLOADED", null);
                    }
                }
            }
            // Reached on every path through run(), so each download leaves the map exactly once.
            finished(this);
        }

        /**
         * Copies the response into the file; returns null on success, else why it failed.
         */
        private String fetch(File file) throws IOException {
            // Stored in the field before the request is made, so cancel() can disconnect it while
            // it connects or reads.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                if (acceptHeader != null && acceptHeader.length() > 0) {
                    connection.setRequestProperty("Accept", acceptHeader);
                }
                // Sends the request and waits for the status line; a cancel during this wait
                // disconnects and makes it throw.
                final int code = connection.getResponseCode();
                // Only 2xx is accepted; for example 404 gives the message "HTTP 404" followed by
                // the server's reason text.
                if (code < 200 || code >= 300) {
                    return "HTTP " + code + " " + connection.getResponseMessage();
                }
                String type = connection.getContentType();
                if (type != null && unacceptableTypes != null) {
                    // Drops parameters before comparing, so "audio/mpeg; charset=UTF-8" is matched
                    // as "audio/mpeg", ignoring case.
                    type = type.split(";")[0].trim();
                    for (String unacceptable : unacceptableTypes) {
                        if (type.equalsIgnoreCase(unacceptable)) {
                            return "Unacceptable type " + type;
                        }
                    }
                }
                final File folder = file.getParentFile();
                if (folder != null) {
                    // The mkdirs() result is not checked; a folder that could not be made surfaces
                    // as an IOException from FileOutputStream.
                    folder.mkdirs();
                }
                InputStream in = connection.getInputStream();
                try {
                    // Opening the stream truncates an existing file, which is how OVERWRITE
                    // replaces it.
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[8192];
                        int n;
                        // The flag is checked between reads, so after a cancel at most one more
                        // 8192-byte buffer is written.
                        while (!cancelled && (n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
                return null;
            } finally {
                connection.disconnect();
            }
        }

        private void broadcast(String result, String errorMessage) {
            Intent intent = new Intent(BROADCAST + result);
            // Added so receivers with intent filters that list the default category match.
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, toPath);
            // AUTOPLAY is echoed only on DOWNLOADED; the other results carry just the uri, the
            // path and any error message.
            if ("DOWNLOADED".equals(result)) {
                intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
            }
            if (errorMessage != null) {
                intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
            }
            sendBroadcast(intent);
        }
    }
}

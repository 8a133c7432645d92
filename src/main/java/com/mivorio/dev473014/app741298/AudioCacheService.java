/*
 * Keeps a map of downloaded audio files keyed by source URI and drives three helper services
 * through intents: FileDownloader fetches files, AudioCacheSaver writes the map to a file, and
 * AudioCacheLoader reads one back. Requests arrive as start intents in onStartCommand, or from
 * bound callers through the AudioCacheStore methods, which forward to the cache field. Results
 * come back as broadcasts to three inner receivers. These update entry states and re-broadcast
 * AudioCache events to the rest of the app. The loading, saving and filename fields form a small
 * state machine, so switching cache files first saves the current map and only then loads the next
 * one.
 */
package com.mivorio.dev473014.app741298;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev473014.app741298.CacheItem.CacheState;
import com.mivorio.dev473014.app741298.DeleteFileTask.DeleteFileCallback;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {
    /**
     * Every AudioCacheStore call is forwarded to this object. It is replaced entirely when a cache
     * file finishes loading and set to null in onDestroy, so each forwarding method checks it for
     * null first.
     */
    private AudioCacheStore cache = new AudioCacheMap();

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * A single optional external listener, set through setListener. It gets each status change
     * after the STATUS_CHANGE broadcast has been sent.
     */
    private StatusListener listener;

    private boolean loading;
    private boolean saving;

    /**
     * Name of the cache file the current map was loaded from. It stays empty until the first
     * LOADED result. selectFile reads it to decide between loading directly and saving first, and
     * onDestroy saves under this name.
     */
    private String loadedFilename = "";
    /**
     * Name of the file now being loaded. startLoading uses it to drop a repeated request for the
     * same file, and the loader receiver uses it to ignore results for any other file.
     */
    private String loadingFilename;
    /**
     * Name of the file now being saved. It guards startSaving and filters saver results in the
     * same way loadingFilename does for loading.
     */
    private String savingFilename;
    /**
     * Cache file to load once the running save ends. It is set only by selectFile and cleared as
     * soon as a load of that file starts.
     */
    private String pendingFilename = "";

    private final Handler handler = new Handler();

    @Override
    public void onCreate() {
        // The field initializer has already built a map. This check replaces it again only if it
        // is null or the shared PLACEHOLDER instance, so the listener below is never attached to
        // that shared object.
        if (cache == null || cache == AudioCacheMap.PLACEHOLDER) {
            cache = new AudioCacheMap();
        }

        // This bridge turns map status changes into STATUS_CHANGE broadcasts and external
        // callbacks. The loader receiver attaches the same bridge again, because a loaded map is a
        // new object and does not have it.
        cache.setListener(new StatusListener() {
            @Override
            public void onStatusChanged(String fromUri, CacheState status) {
                broadcastStatus(fromUri, status);
                // Переадресуем сообщение, если есть кому
                if (AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onStatusChanged(fromUri, status);
                }
            }
        });

        // Each receiver is registered with a permission string, so only broadcasters holding that
        // permission reach it. The null guards register each receiver once per instance, which
        // matches the unregister calls in onDestroy.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev473014.app741298.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev473014.app741298.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev473014.app741298.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev473014.app741298.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerReceiver(downloaderReceiver, filter, "com.mivorio.dev473014.app741298.permission.PRIVATE_BROADCAST", null);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev473014.app741298.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev473014.app741298.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev473014.app741298.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerReceiver(saverReceiver, filter, "com.mivorio.dev473014.app741298.permission.PRIVATE_BROADCAST", null);
                // The saving state is reset only together with registering the saver receiver, so
                // no stale save blocks startSaving.
                saving = false;
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev473014.app741298.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev473014.app741298.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev473014.app741298.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerReceiver(loaderReceiver, filter, "com.mivorio.dev473014.app741298.permission.PRIVATE_BROADCAST", null);
                loading = false;
                loadingFilename = "";
            }
        }
    }

    /**
     * Dispatches on the intent action. The action must be non-null because equals is called on it.
     * START and SET_ITEM do nothing except keep the service started.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Узнаем запрошенное действие
        final String action = intent.getAction();

        // Смотрим, что хочет делать вызывающий
        if (action.equals("com.mivorio.dev473014.app741298.AudioCache.action.START")) {
            // Ничего не делаем: сервис просто запускается
        } else if (action.equals("com.mivorio.dev473014.app741298.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev473014.app741298.extra.FILENAME");
            // A missing or empty filename falls back to one fixed default name, so SAVE_CACHE and
            // LOAD_CACHE without the extra both use the same file.
            if (filename == null || filename.length() == 0) {
                filename = "com.mivorio.dev473014.app741298_cache.dat";
            }
            startSaving(filename);
        } else if (action.equals("com.mivorio.dev473014.app741298.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev473014.app741298.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.mivorio.dev473014.app741298_cache.dat";
            }
            startLoading(filename);
        } else if (action.equals("com.mivorio.dev473014.app741298.AudioCache.action.SET_ITEM")) {
            // Ничего не делаем
        } else if (action.equals("com.mivorio.dev473014.app741298.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev473014.app741298.extra.FROM_URI");
            // Absent extras default to false, so a plain DOWNLOAD intent neither forces a new
            // fetch nor requests autoplay.
            final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev473014.app741298.extra.OVERWRITE", false);
            final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev473014.app741298.extra.AUTOPLAY", false);
            download(fromUri, overwrite, autoPlay);
        } else if (action.equals("com.mivorio.dev473014.app741298.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev473014.app741298.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        return START_NOT_STICKY; // Вроде бы говорит о том, что если сервис закрыть, то перезапускать автоматически его не нужно
    }

    // Асинхронный метод записи и чтения кэша:

    private void startSaving(String filename) {
        // Skips empty names, a null cache, and a second request for the file already being saved.
        // A different file still starts a new save and takes over savingFilename. Example: while
        // "a.dat" is saving, startSaving("a.dat") does nothing, but startSaving("b.dat") starts a
        // save and later results for "a.dat" are ignored.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // The cast requires the store to be an AudioCacheMap, since the map itself is sent as
            // an intent extra.
            saveIntent.putExtra("com.mivorio.dev473014.app741298.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            saveIntent.putExtra("com.mivorio.dev473014.app741298.extra.FILENAME", filename);
            saving = true;
            savingFilename = filename;
            startService(saveIntent);
        }
    }

    final void startLoading(String filename) {
        // Uses the same guard as startSaving, applied to loadingFilename, so repeated loads of one
        // file are collapsed while it is in flight.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFilename)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.mivorio.dev473014.app741298.extra.FILENAME", filename);
            loading = true;
            loadingFilename = filename;
            startService(loadIntent);
            // Clearing the pending name here stops a later save result from starting this same
            // load a second time.
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * The filename must be non-null because length() is called on it. With nothing loaded yet, the
     * file is loaded at once. For a different file, its name is stored as pending and the current
     * map is saved under loadedFilename. The saver receiver then starts the load once the save is
     * saved, cancelled or failed. Example: with "a.dat" loaded, selectFile("b.dat") saves "a.dat",
     * and the SAVED result then loads "b.dat".
     */
    public final void selectFile(String filename) {
    	if (filename.length() > 0){
    		if (loadedFilename == null || loadedFilename.length() == 0) { // пока ничего не загружено, можно сразу загружать
    			startLoading(filename);
    		} else {
    			if (!filename.equals(loadedFilename)) {
    				// Сначала сохраняем текущий кэш, потом загружаем выбранный
    				pendingFilename = filename;
    				startSaving(loadedFilename);
    			} else {
    				// Selecting the file already loaded cancels any earlier pending switch.
    				pendingFilename = "";
    			}
    		}
    	}
	}

    /**
     * Returns true if a cached copy exists (ALREADY_IN_CACHE is broadcast) or if a download was
     * handed to FileDownloader. It returns false for a null cache, an empty URI, or unavailable
     * storage.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite set, this check is skipped. An entry marked cached whose file is gone
            // from disk also falls through to a fresh download.
            if (!overwrite && cache.isCached(fromUri)) {
                String cachedPath = cache.getFilePath(fromUri);
                if (new File(cachedPath).exists()) {
                    // Файл уже в кэше: ставим READY и отправляем уведомление
                    cache.setStatus(fromUri, CacheState.READY);
                    Intent alreadyIntent = new Intent();
                    alreadyIntent.setAction("com.mivorio.dev473014.app741298.AudioCache.broadcast.ALREADY_IN_CACHE");
                    alreadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    alreadyIntent.putExtra("com.mivorio.dev473014.app741298.extra.FROM_URI", fromUri);
                    alreadyIntent.putExtra("com.mivorio.dev473014.app741298.extra.TO_PATH", cachedPath);
                    alreadyIntent.putExtra("com.mivorio.dev473014.app741298.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(alreadyIntent);
                    return true;
                }
            }
            if(CacheSettings.isStorageAvailable()) {
            	// The entry is marked QUEUED before the downloader starts, so cancelDownload can
            	// already cancel it before any DOWNLOADING broadcast arrives.
            	cache.setStatus(fromUri, CacheState.QUEUED);
                File cacheFolder = new File(cache.getCacheDirectory());
                // The result of mkdirs is not checked. It returns false when the folder already
                // exists, which is harmless here.
                cacheFolder.mkdirs();
                // The path is generated and stored first, and TO_PATH is read back from the cache,
                // so the downloader writes exactly where the entry points.
                String filePath = cache.generatePath(fromUri);
                cache.setPath(fromUri, filePath);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.mivorio.dev473014.app741298.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.mivorio.dev473014.app741298.extra.TO_PATH", cache.getFilePath(fromUri));
                downloadIntent.putExtra("com.mivorio.dev473014.app741298.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivorio.dev473014.app741298.extra.AUTOPLAY", autoPlay);
                // The caller's overwrite flag only decides whether the cache check above is
                // skipped. The downloader always receives false.
                downloadIntent.putExtra("com.mivorio.dev473014.app741298.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<String>();
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mivorio.dev473014.app741298.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(downloadIntent);

                return true;
            }
        }

        return false;
    }

    /**
     * Sends a cancel only for entries that are QUEUED or DOWNLOADING. The entry becomes CANCELLED
     * later, when the downloader broadcasts CANCELLED back to FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            final CacheState s = cache.getStatus(fromUri);
            // Загрузка в очереди отменяется так же, как идущая
            if (s == CacheState.QUEUED || s == CacheState.DOWNLOADING) {
                final Intent cancelIntent = new Intent("com.mivorio.dev473014.app741298.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.mivorio.dev473014.app741298.extra.FROM_URI", fromUri);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true once the entry is cached and storage is available, even when the path is empty
     * or the delete later fails. The real outcome is reported asynchronously by a DELETED or ERROR
     * broadcast.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0 && CacheSettings.isStorageAvailable() && cache.isCached(fromUri)) {
            final String path = cache.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                final File file = new File(path);
                if (file.exists()) {
                    // DeleteFileTask receives the path as its execute argument and reports through
                    // the callback. On success the entry is kept, marked as not cached and set to
                    // READY.
                    new DeleteFileTask(new DeleteFileCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                cache.setCached(fromUri, false);
                                cache.setStatus(fromUri, CacheState.READY);
                                Intent deletedIntent = new Intent();
                                deletedIntent.setAction("com.mivorio.dev473014.app741298.AudioCache.broadcast.DELETED");
                                deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                deletedIntent.putExtra("com.mivorio.dev473014.app741298.extra.FROM_URI", fromUri);
                                deletedIntent.putExtra("com.mivorio.dev473014.app741298.extra.TO_PATH", path);
                                AudioCacheService.this.sendBroadcast(deletedIntent);
                            } else {
                                // The error text comes from a string resource that is formatted
                                // with the file path.
                                String errorMessage = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
                                Intent errorIntent = new Intent();
                                errorIntent.setAction("com.mivorio.dev473014.app741298.AudioCache.broadcast.ERROR");
                                errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                errorIntent.putExtra("com.mivorio.dev473014.app741298.extra.ERROR_MESSAGE", errorMessage);
                                errorIntent.putExtra("com.mivorio.dev473014.app741298.extra.FILE", fromUri);
                                AudioCacheService.this.sendBroadcast(errorIntent);
                            }
                        }
                    })
                    .execute(path);
                } else {
                    // Файла уже нет — просто сбрасываем состояние
                    cache.setCached(fromUri, false);
                    // In this branch the state is reset silently: no DELETED broadcast is sent,
                    // apart from whatever the status change itself triggers.
                    cache.setStatus(fromUri, CacheState.READY);
                }
            }
            return true;
        }

        return false;
    }

    // Реализация AudioCacheStore: запросы переадресуются к объекту cache

    @Override
    public final String getCacheDirectory() {
        // Once cache is null after onDestroy, the forwarding methods return neutral defaults
        // instead of failing: an empty string here, false, CacheState.NONE, or CacheItem.empty().
        return (cache != null ? cache.getCacheDirectory() : "");
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        // CacheItem.empty() stands in for a missing cache, so callers never get a null item from
        // this method.
        return (cache != null ? cache.getItem(fromUri) : CacheItem.empty());
    }

    @Override
    public final boolean contains(String fromUri) {
        return (cache != null ? cache.contains(fromUri) : false);
    }

    @Override
    public final boolean isCached(String fromUri) {
        return (cache != null ? cache.isCached(fromUri) : false);
    }

    @Override
    public final void setCached(String fromUri, boolean isCached) {
        if (cache != null) {
            cache.setCached(fromUri, isCached);
        }
    }

    @Override
    public final void setProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    @Override
    public final CacheState getStatus(String fromUri) {
        return (cache != null ? cache.getStatus(fromUri) : CacheState.NONE);
    }

    @Override
    public final void setStatus(String fromUri, CacheState status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setStatusWithProgress(String fromUri, int progress, CacheState status) {
        if (cache != null) {
            cache.setStatusWithProgress(fromUri, progress, status);
        }
    }

    @Override
    public final void setPath(String fromUri, String path) {
        if (cache != null) {
            cache.setPath(fromUri, path);
        }
    }

    @Override
    public final String getFilePath(String fromUri) {
        return (cache != null ? cache.getFilePath(fromUri) : "");
    }

    @Override
    public final String getFileName(String fromUri) {
        return (cache != null ? cache.getFileName(fromUri) : "");
    }

    @Override
    public final String generatePath(String fromUri) {
        return (cache != null ? cache.generatePath(fromUri) : "");
    }

    @Override
    public final void setListener(StatusListener listener) {
        // The listener is stored on the service instead of being forwarded. The cache's own
        // listener slot is taken by the broadcast bridge, which passes each change on to this
        // field.
        this.listener = listener;
    }

    @Override
    public void onDestroy() {
        // Тщательно освобождаем все свои ресурсы

        if (downloaderReceiver != null) {
            // Unregistering comes first, so the save started below cannot report back to this
            // instance.
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // Resetting savingFilename means the final save below is never blocked by an earlier
            // save of the same name.
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFilename = "";
        }

        // Сохраняем кэш на прощание, пусть он всё-таки будет
        startSaving(loadedFilename);

        // Обнуляем объект кэша
        if (cache != null) {
            // Detaching the listener stops the map from calling back into a destroyed service.
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound callers get a ServiceBinder wrapping this instance and call the AudioCacheStore
        // methods on it directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // can be rebound
        return true;
    }

    /**
     * Sends the status as its enum name, so receivers must turn it back with CacheState.valueOf.
     * The status must be non-null.
     */
    final void broadcastStatus(String fromUri, CacheState status) {
        Intent statusBroadcastIntent = new Intent();
        statusBroadcastIntent.setAction("com.mivorio.dev473014.app741298.AudioCache.broadcast.STATUS_CHANGE");
        statusBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusBroadcastIntent.putExtra("com.mivorio.dev473014.app741298.extra.STATUS", status.name());
        statusBroadcastIntent.putExtra("com.mivorio.dev473014.app741298.extra.FILE", fromUri);
        sendBroadcast(statusBroadcastIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent cancelledBroadcastIntent = new Intent();
        cancelledBroadcastIntent.setAction("com.mivorio.dev473014.app741298.AudioCache.broadcast.CANCELLED");
        cancelledBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledBroadcastIntent.putExtra("com.mivorio.dev473014.app741298.extra.FILENAME", filename);
        sendBroadcast(cancelledBroadcastIntent);
    }

    /**
     * A generic error with an empty FILE extra and no message. It is used for cache load and save
     * failures, and for download errors that carry no text.
     */
    final void broadcastError() {
        Intent errorBroadcastIntent = new Intent();
        errorBroadcastIntent.setAction("com.mivorio.dev473014.app741298.AudioCache.broadcast.ERROR");
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcastIntent.putExtra("com.mivorio.dev473014.app741298.extra.FILE", "");
        sendBroadcast(errorBroadcastIntent);
    }

    /**
     * Класс получателя сообщений об окончании сохранения (AudioCacheSaver)
     *
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * All three outcomes end the save in the same way and then start any pending load. Only
         * the re-broadcast differs. Results for a file other than savingFilename are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev473014.app741298.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev473014.app741298.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev473014.app741298.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev473014.app741298.extra.FILENAME", filename);
                    AudioCacheService.this.sendBroadcast(savedIntent);
                    saving = false;
                    savingFilename = "";
                    // The pending load starts even after a cancelled or failed save, so a switch
                    // begun by selectFile always goes ahead.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev473014.app741298.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev473014.app741298.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev473014.app741298.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev473014.app741298.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    saving = false;
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Класс получателя сообщений об окончании загрузки кэша (AudioCacheLoader)
     *
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only a result matching loadingFilename is accepted, so a late result from an earlier
            // load cannot replace the map.
            if ("com.mivorio.dev473014.app741298.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev473014.app741298.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    loadedFilename = filename;
                    // The whole map is replaced with the one in the LOADED intent. Entries held
                    // before the load are no longer visible through this service.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev473014.app741298.extra.AUDIO_CACHE");

                    if (filename.equals(pendingFilename)) {
                        pendingFilename = "";
                    }

                    // Регистрируем получателя статуса
                    cache.setListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(String fromUri, CacheState status) {
                            broadcastStatus(fromUri, status);
                            // Переадресуем сообщение, если есть кому
                            if (AudioCacheService.this.listener != null) {
                                AudioCacheService.this.listener.onStatusChanged(fromUri, status);
                            }
                        }
                    });

                    // Сообщаем, что кэш загружен
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.mivorio.dev473014.app741298.AudioCache.broadcast.LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra("com.mivorio.dev473014.app741298.extra.FILENAME", filename);
                    AudioCacheService.this.sendBroadcast(loadedIntent);
                    // The loading state is cleared only after LOADED is broadcast, so startLoading
                    // still ignores this filename until then.
                    loading = false;
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev473014.app741298.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev473014.app741298.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    // A cancelled or failed load leaves the previous map and loadedFilename
                    // unchanged.
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev473014.app741298.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev473014.app741298.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loading = false;
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Класс получателя сообщений о ходе скачивания файлов (FileDownloader)
     *
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * This receiver uses cache without a null check. That holds because onDestroy unregisters
         * it before setting cache to null. Broadcasts for URIs not in the map are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // DOWNLOADING is tested in its own if, separate from the chain below. One action
            // matches only one branch, so the result is the same as a single chain.
            if ("com.mivorio.dev473014.app741298.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev473014.app741298.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev473014.app741298.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheState.DOWNLOADING);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev473014.app741298.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.mivorio.dev473014.app741298.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.mivorio.dev473014.app741298.extra.TO_PATH", toPath);
                    AudioCacheService.this.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.mivorio.dev473014.app741298.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev473014.app741298.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev473014.app741298.extra.TO_PATH");
                    // The entry is marked cached before its status changes, so anything reacting
                    // to DOWNLOADED already finds it cached.
                    cache.setCached(fromUri, true);
                    cache.setStatus(fromUri, CacheState.DOWNLOADED);
                    final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev473014.app741298.extra.AUTOPLAY", false);
                    Intent downloadedIntent = new Intent();
                    downloadedIntent.setAction("com.mivorio.dev473014.app741298.AudioCache.broadcast.DOWNLOADED");
                    downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadedIntent.putExtra("com.mivorio.dev473014.app741298.extra.FROM_URI", fromUri);
                    downloadedIntent.putExtra("com.mivorio.dev473014.app741298.extra.TO_PATH", toPath);
                    downloadedIntent.putExtra("com.mivorio.dev473014.app741298.extra.AUTOPLAY", autoPlay);
                    AudioCacheService.this.sendBroadcast(downloadedIntent);
                }
            } else if ("com.mivorio.dev473014.app741298.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev473014.app741298.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    // A cancelled download only changes the entry status. No AudioCache-specific
                    // broadcast is sent for it.
                    cache.setStatus(fromUri, CacheState.CANCELLED);
                }
            } else if ("com.mivorio.dev473014.app741298.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev473014.app741298.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    cache.setStatus(fromUri, CacheState.ERROR);
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev473014.app741298.extra.ERROR_MESSAGE");
                    // With a message, ERROR carries the text and the URI. Without one, the generic
                    // broadcastError is sent with an empty FILE, and the failing URI can then be
                    // found only through the status change.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev473014.app741298.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev473014.app741298.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.mivorio.dev473014.app741298.extra.FILE", fromUri);
                        AudioCacheService.this.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }
}

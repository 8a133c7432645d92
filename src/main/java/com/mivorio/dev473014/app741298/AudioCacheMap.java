/*
 * Holds per-uri download state in a HashMap guarded by synchronizing on that map, so entries can
 * be read and changed from more than one thread. Reading an unknown uri returns CacheItem.empty()
 * without creating an entry, while every setter goes through entry(), which adds one. The same
 * fields are written to a Parcel for intents and to JSON for the index file, and each reader must
 * take them in the writer's order.
 */
package com.mivorio.dev473014.app741298;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.mivorio.dev473014.app741298.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The download cache's index: source uri -> CacheItem. Setting a field of an unknown uri creates
 * its entry. Parcelable, so AudioCacheService hands it to AudioCacheSaver and gets it back from
 * AudioCacheLoader (which store it as JSON); the listener is not parcelled.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    /**
     * A shared placeholder; AudioCacheService replaces it with a map of its own.
     */
    public static final AudioCacheMap PLACEHOLDER = new AudioCacheMap();

    /**
     * The cache folder: the app's folder on external storage, the same for every map.
     */
    private static final String CACHE_FOLDER = "Android/data/com.mivorio.dev473014.app741298/cache/audio";

    /**
     * Every read or write of items happens inside synchronized (items), except in the two
     * factories, which fill a map that no other thread can see yet.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * One listener at a time: setListener replaces it and null removes it. It is neither parcelled
     * nor written to JSON, so a copy has none.
     */
    private StatusListener listener;

    public AudioCacheMap() {
    }

    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getPath();
    }

    @Override
    public CacheItem getItem(String fromUri) {
        synchronized (items) {
            CacheItem item = items.get(fromUri);
            // An unknown uri gets CacheItem.empty() and no entry is added, so contains stays false
            // for it.
            return (item != null ? item : CacheItem.empty());
        }
    }

    @Override
    public boolean contains(String fromUri) {
        synchronized (items) {
            return items.containsKey(fromUri);
        }
    }

    @Override
    public boolean isCached(String fromUri) {
        return getItem(fromUri).cached;
    }

    @Override
    public void setCached(String fromUri, boolean isCached) {
        synchronized (items) {
            entry(fromUri).cached = isCached;
        }
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        synchronized (items) {
            entry(fromUri).progress = progress;
        }
    }

    @Override
    public CacheState getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    @Override
    public void setStatus(String fromUri, CacheState status) {
        boolean changed;
        synchronized (items) {
            CacheItem item = entry(fromUri);
            // The old state is compared with the new one under the lock, so setting the same state
            // twice notifies only once.
            changed = (item.state != status);
            item.state = status;
        }
        // The listener is copied to a local and called after the lock is released, so a listener
        // can call back into this map without holding items.
        final StatusListener l = listener;
        if (changed && l != null) {
            l.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public void setStatusWithProgress(String fromUri, int progress, CacheState status) {
        // Progress is stored first, so a listener told of the new status already finds the new
        // progress.
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    @Override
    public void setPath(String fromUri, String path) {
        synchronized (items) {
            CacheItem item = entry(fromUri);
            // A null path is stored as an empty string, and its fileName is then empty too; for a
            // path ending in /ab12_song.mp3, fileName becomes ab12_song.mp3.
            item.path = (path != null ? path : "");
            item.fileName = new File(item.path).getName();
        }
    }

    @Override
    public String getFilePath(String fromUri) {
        return getItem(fromUri).path;
    }

    @Override
    public String getFileName(String fromUri) {
        return getItem(fromUri).fileName;
    }

    /**
     * A path in the cache folder that is the same for the same uri and differs between uris: the
     * uri's hash followed by its last path segment.
     */
    @Override
    public String generatePath(String fromUri) {
        // A last segment of "my song.mp3" becomes my_song.mp3, giving the 8-hex-digit hashCode, an
        // underscore, then my_song.mp3. A uri with no path segment gives the hex digits alone, and
        // %x prints a negative int as unsigned, so the prefix is always 8 digits.
        String name = Uri.parse(fromUri).getLastPathSegment();
        name = (name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "");
        String fileName = String.format("%08x", fromUri.hashCode()) + (name.length() > 0 ? "_" + name : "");
        return new File(getCacheDirectory(), fileName).getPath();
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Callers hold the lock on items, or own a map that no other thread can see yet; a new entry
     * starts as new CacheItem().
     */
    private CacheItem entry(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    // Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        synchronized (items) {
            // The count goes first so createFromParcel knows how many entries follow. Each entry
            // is then written as key, cached as 0 or 1, state name, path, fileName and progress.
            dest.writeInt(items.size());
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                final CacheItem item = e.getValue();
                dest.writeString(e.getKey());
                dest.writeInt(item.cached ? 1 : 0);
                dest.writeString(item.state.name());
                dest.writeString(item.path);
                dest.writeString(item.fileName);
                dest.writeInt(item.progress);
            }
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Reads the fields in exactly the order writeToParcel wrote them; an unknown state
            // name makes CacheState.valueOf throw IllegalArgumentException.
            for (int i = in.readInt(); i > 0; i--) {
                CacheItem item = map.entry(in.readString());
                item.cached = (in.readInt() != 0);
                item.state = CacheState.valueOf(in.readString());
                item.path = in.readString();
                item.fileName = in.readString();
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    // The JSON form kept in the index file: {"<uri>": {"cached", "state", "path", "fileName", "progress"}, ...}

    final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        synchronized (items) {
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                final CacheItem item = e.getValue();
                JSONObject o = new JSONObject();
                o.put("cached", item.cached);
                o.put("state", item.state.name());
                o.put("path", item.path);
                o.put("fileName", item.fileName);
                o.put("progress", item.progress);
                json.put(e.getKey(), o);
            }
        }
        return json;
    }

    /**
     * A missing field or a wrong type throws JSONException, and an unknown state throws
     * IllegalArgumentException; AudioCacheLoader reports both as ERROR.
     */
    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            final String uri = keys.next();
            final JSONObject o = json.getJSONObject(uri);
            CacheItem item = map.entry(uri);
            item.cached = o.getBoolean("cached");
            item.state = CacheState.valueOf(o.getString("state"));
            item.path = o.getString("path");
            item.fileName = o.getString("fileName");
            item.progress = o.getInt("progress");
        }
        return map;
    }
}

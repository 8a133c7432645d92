/*
 * Holds a fixed list of AudioItem tracks plus changeable playback state, and moves a current index
 * through it in list order or a stored shuffle permutation, applying the repeat rules at the ends.
 * PlaylistBuilder gathers tracks from string arrays, fetching and parsing RSS feeds on the calling
 * thread to replace each feed entry with its episodes; build() then copies its fields into a new
 * Playlist. PlaylistStorage turns a Playlist into a JSON object and back: open() must run before
 * read(), and write() saves the playlist given to its constructor. The static appContext,
 * refreshed by every method that receives a Context, lets builders created without a Context open
 * asset feeds.
 */
package com.mivorio.dev473014.app741298;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The list of tracks one screen plays, with its current index, shuffle order and modes.
 * PlaylistBuilder makes one from the screen's resource arrays (expanding podcast feeds), and
 * PlaylistStorage saves it to and loads it from a JSON file in the app's private files.
 */
public class Playlist {

    /** SEQUENTIAL plays in list order, SHUFFLE in the shuffle order. */
    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /**
     * What happens when a track ends: OFF stops after the last one, ONE_TRACK plays the same
     * track again, ALL_TRACKS wraps to the first.
     */
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /** When a playlist manager saves the list. */
    public enum AutoSaveMode {
        AUTOMATIC
    }

    /**
     * Why next() is called: MANUAL from a button, COMPLETED when a track has played to its end.
     */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    /**
     * The application context, kept from the last Context handed to this class. Expanding a feed
     * that ships in assets runs on a manager's worker thread, whose builder gets no Context.
     */
    private static volatile Context appContext;

    /** Stable identity of the list, derived from name. */
    public String id;
    /** The storage key, such as "Audio260171/playlist_741298_473014_260171". */
    public String name;
    /** Asset folder of the asset tracks; may be null or "". */
    public String folder;
    /**
     * These are display fields. When the builder left title, author, description, artwork or
     * category null, build() takes them from a feed channel.
     */
    public String title;
    public String description;
    public String artwork;
    public String author;
    public String category;
    public String kind;
    public String source;
    public String ownerClassName;
    public AutoSaveMode autoSaveMode = AutoSaveMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Playback position in the current track, in milliseconds; -1 when unknown. */
    public int position = -1;
    /** -1 when no track is current. */
    public int currentIndex = -1;
    /** Taken over from the service, so rows draw the right status. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Fixed at construction, so the size that shuffleOrder and currentIndex refer to never changes
     * for this object.
     */
    private final List<AudioItem> items;
    /** The play order under SHUFFLE: a permutation of the item indices. */
    private int[] shuffleOrder;

    /**
     * The list is copied before being wrapped, so later changes to the caller's list, such as a
     * builder's, do not reach this playlist.
     */
    Playlist(List<AudioItem> items) {
        this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
    }

    /**
     * Keeps the application context when one is available, so the static field does not hold on to
     * an activity. Null contexts are ignored, and the last non-null one wins.
     */
    static void remember(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext();
            appContext = app != null ? app : context;
        }
    }

    /**
     * True when a track type is "feed", so the list must be expanded by a playlist manager. Only
     * reads the arrays.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // Storing the context here lets a later addTracks open feeds from assets.
        remember(context);
        String[] types = context.getResources().getStringArray(typesArrayRes);
        for (String type : types) {
            // No file is passed, so only the type string decides; the first feed entry ends the
            // scan.
            if (AudioItem.Source.fromType(type, null) == AudioItem.Source.FEED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before playlists are compared. Playlists keep no shared state that could be out of
     * step, so there is nothing to do.
     */
    public static void checkState() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list leaves no track current.
     */
    public void setCurrentIndex(int index) {
        // Example: with three items, 2 stays 2, while 3 or -5 become -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never reported as current, even though currentIndex is also -1 when no track is
        // current.
        return index != -1 && index == currentIndex;
    }

    /**
     * The same logical list (same id), even if its tracks changed. False for null.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two distinct objects with null ids never match. One with the same id matches even if its
        // tracks differ.
        return other != null && (other == this || id != null && id.equals(other.id));
    }

    /**
     * This very object.
     */
    public boolean isSameAs(Object other) {
        return this == other;
    }

    /**
     * True for the same object, or when both lists would play their tracks in the same order.
     */
    public boolean hasSameShuffle(Playlist other) {
        if (other == this) {
            return true;
        }
        // Under SEQUENTIAL the order is 0 to n-1, so any two sequential lists of equal size match.
        // Under SHUFFLE, playOrder() may create a shuffle order as a side effect.
        return other != null && Arrays.equals(playOrder(), other.playOrder());
    }

    public int indexOfItem(AudioItem item) {
        if (item != null) {
            for (int i = 0; i < items.size(); i++) {
                // The first match wins, so duplicate tracks report the lowest index.
                if (AudioItem.same(items.get(i), item)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                // Calling equals on the argument tolerates items whose uri is null. The first
                // match wins.
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Makes a new random play order. The current track, if any, comes first, so every other
     * track plays once before the order wraps. Item indices stay as they are.
     */
    public void shuffle() {
        int size = items.size();
        int[] order = new int[size];
        for (int i = 0; i < size; i++) {
            order[i] = i;
        }
        // This is a Fisher–Yates shuffle: each step swaps position i with a random position from 0
        // to i, giving every permutation an equal chance. An empty list yields an empty order.
        Random random = new Random();
        for (int i = size - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        // Swaps the current track into slot 0. For example, order [2,0,1] with current 1 becomes
        // [1,0,2], so next() then walks 0 and 2 before wrapping.
        if (isValidIndex(currentIndex)) {
            for (int i = 0; i < size; i++) {
                if (order[i] == currentIndex) {
                    order[i] = order[0];
                    order[0] = currentIndex;
                    break;
                }
            }
        }
        shuffleOrder = order;
    }

    /**
     * Moves to the next track in play order. COMPLETED under ONE_TRACK keeps the track. Past the
     * last track, ALL_TRACKS and MANUAL wrap to the first; otherwise no track is current (-1).
     */
    public void next(AdvanceReason reason) {
        // An empty list has no track to move to, and order[next] below would have no element.
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        // Only a completed track repeats under ONE_TRACK. A manual skip moves on, and with no
        // current track the repeat is ignored.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        int[] order = playOrder();
        // With no current track orderPosition returns -1, so next becomes 0 and playback starts at
        // the first track in play order.
        int next = orderPosition(order) + 1;
        // Example: three tracks in list order with current 2. COMPLETED with OFF gives next 3, so
        // the list stops at -1; the same step with MANUAL or ALL_TRACKS gives track 0.
        if (next >= order.length) {
            if (repeatMode == RepeatMode.ALL_TRACKS || reason == AdvanceReason.MANUAL) {
                next = 0;
            } else {
                currentIndex = -1;
                return;
            }
        }
        currentIndex = order[next];
    }

    /**
     * Moves to the previous track in play order, wrapping from the first to the last.
     */
    public void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        int[] order = playOrder();
        // With no current track this is -2, which wraps to the last track in play order, just like
        // stepping back from the first.
        int previous = orderPosition(order) - 1;
        if (previous < 0) {
            previous = order.length - 1;
        }
        currentIndex = order[previous];
    }

    /**
     * The item indices in the order they play: the shuffle order under SHUFFLE (made on first
     * use), else the list order.
     */
    private int[] playOrder() {
        int size = items.size();
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // The order is regenerated when it is missing or sized for a different list, and the
            // current track is placed first.
            if (shuffleOrder == null || shuffleOrder.length != size) {
                shuffle();
            }
            return shuffleOrder;
        }
        // A new identity order is built on each call; only the shuffle order is kept between
        // calls.
        int[] order = new int[size];
        for (int i = 0; i < size; i++) {
            order[i] = i;
        }
        return order;
    }

    /**
     * Linear search for the current item index. Returns -1 when no track is current or the index
     * is not in the order.
     */
    private int orderPosition(int[] order) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Collects a playlist's tracks and settings. fromResources adds the resource arrays as they
     * are; addTracks, run by a playlist manager on its worker thread, also expands each "feed"
     * entry into its episodes. A cancelled builder wins over any playlist it built.
     */
    public static class PlaylistBuilder {
        /**
         * Optional: build() uses name when this is null.
         */
        public String id;
        /** The storage key; id and the asset folder are derived from it. */
        public String name;
        public String title;
        public String description;
        public String artwork;
        public String author;
        public String category;
        public String kind;
        public String source;
        public String ownerClassName;
        public AutoSaveMode autoSaveMode = AutoSaveMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * build() clamps this to the built list, and shuffle() then puts that track first.
         */
        public int currentIndex = -1;
        public int position = -1;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * These flags are volatile so that other threads can read them while addTracks runs on a
         * worker. cancelled is checked before every entry and every parser event.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * Set when a feed fails; it ends addTracks early and makes build() return null.
         */
        private boolean failed;

        /**
         * Only records the context, for asset feeds; id and name stay null until they are set.
         */
        public PlaylistBuilder(Context context) {
            remember(context);
        }

        /**
         * Records no context, so asset feeds rely on one remembered earlier by another call.
         */
        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track per index of the four parallel arrays, without expanding feeds.
         */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            remember(context);
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            // The files array sets the count, and shorter companion arrays give null for missing
            // entries. For example, three files and two titles leave the third title null.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Source.fromType(at(types, i), files[i])));
            }
            return this;
        }

        /**
         * Adds the tracks of the four parallel arrays, replacing each "feed" entry by its
         * episodes. A feed that cannot be read makes build() return null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // started stays true until build() runs. running is cleared in the finally block even
            // if a runtime exception escapes.
            started = true;
            running = true;
            try {
                // A cancel or a failed feed stops the loop at the next entry, keeping the tracks
                // added so far.
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    String file = files[i];
                    AudioItem.Source type = AudioItem.Source.fromType(at(trackTypes, i), file);
                    if (type == AudioItem.Source.FEED) {
                        try {
                            expandFeed(file, at(titles, i), at(descriptions, i));
                        } catch (IOException | XmlPullParserException e) {
                            e.printStackTrace();
                            failed = true;
                        }
                    } else {
                        items.add(new AudioItem(file, at(titles, i), at(descriptions, i), type));
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        /**
         * The playlist with the tracks added so far; null if a feed could not be read.
         */
        public Playlist build() {
            try {
                // A failed builder yields no playlist, but the finally block still clears started.
                if (failed) {
                    return null;
                }
                Playlist playlist = new Playlist(items);
                playlist.name = name;
                // The name is used for identity when no id is set, just as PlaylistStorage.read
                // does.
                playlist.id = id != null ? id : name;
                // Example: name Audio260171/playlist_741298_473014_260171 gives folder
                // Audio260171.
                playlist.folder = folderOf(name);
                playlist.title = title;
                playlist.description = description;
                playlist.artwork = artwork;
                playlist.author = author;
                playlist.category = category;
                playlist.kind = kind;
                playlist.source = source;
                playlist.ownerClassName = ownerClassName;
                playlist.autoSaveMode = autoSaveMode;
                // Null modes fall back to the enum defaults, while autoSaveMode is copied as it
                // is.
                playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
                playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
                playlist.position = position;
                // Clamps the index against the built items, so an index outside them becomes -1.
                playlist.setCurrentIndex(currentIndex);
                // Shuffling after the index is set puts the current track first in the new order.
                if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
                }
                return playlist;
            } finally {
                started = false;
            }
        }

        public void cancel() {
            // Only sets the flag; addTracks and parseFeed notice it between entries or parser
            // events.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** True from the start of addTracks until build() returns. */
        public boolean isStarted() {
            return started;
        }

        /** True while addTracks runs. */
        public boolean isRunning() {
            return running;
        }

        /**
         * Reads an RSS 2.0 feed (a URL, or an asset path under the folder) and adds its items
         * with an enclosure as REMOTE tracks. The channel's title, author, description, image
         * and category fill the builder's fields that are still empty.
         */
        private void expandFeed(String file, String entryTitle, String entryDescription) throws IOException, XmlPullParserException {
            InputStream in;
            HttpURLConnection connection = null;
            // URLs are fetched over the network with 15-second connect and read timeouts. Anything
            // else is read from the app's assets.
            if (AudioItem.looksLikeUrl(file)) {
                connection = (HttpURLConnection) new URL(file.trim()).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                in = connection.getInputStream();
            } else {
                // Uses the remembered context because this builder may hold none. Without one, the
                // feed fails like a read error and build() returns null.
                Context context = appContext;
                if (context == null) {
                    throw new IOException("No context to open the feed asset " + file);
                }
                // The folder comes from the storage key. For example, folder Audio260171 and file
                // feed.xml give Audio260171/feed.xml; with no folder, the bare file name is used.
                String folder = folderOf(name);
                String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
                in = context.getAssets().open(path);
            }
            try {
                XmlPullParser parser = Xml.newPullParser();
                // With namespace processing off, getName returns prefixed names such as
                // itunes:author, which is what parseFeed compares against.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser detect the encoding from the document itself.
                parser.setInput(in, null);
                parseFeed(parser, entryTitle, entryDescription);
            } finally {
                // Closing the stream and disconnecting run even when parsing throws.
                in.close();
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * Walks the events once. Tags inside item fill the current episode, tags inside image only
         * give the channel image url, and other tags fill channel fields. Episodes are collected
         * separately and added after the walk, with channel values filled in.
         */
        private void parseFeed(XmlPullParser parser, String entryTitle, String entryDescription) throws IOException, XmlPullParserException {
            String channelTitle = null;
            String channelAuthor = null;
            String channelDescription = null;
            String channelImage = null;
            String channelCategory = null;
            boolean inItem = false;
            boolean inImage = false;
            String itemTitle = null;
            String itemDescription = null;
            String itemUrl = null;
            String itemAuthor = null;
            String itemImage = null;
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            int event = parser.getEventType();
            // A cancel ends the walk early, but the episodes found so far are still added below.
            while (event != XmlPullParser.END_DOCUMENT && !cancelled) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    // Starting an item clears the per-episode values, so one item's fields never
                    // carry into the next.
                    if ("item".equals(tag)) {
                        inItem = true;
                        itemTitle = null;
                        itemDescription = null;
                        itemUrl = null;
                        itemAuthor = null;
                        itemImage = null;
                    } else if (inItem) {
                        if ("title".equals(tag)) {
                            itemTitle = readText(parser);
                        } else if ("description".equals(tag)) {
                            itemDescription = readText(parser);
                        } else if ("enclosure".equals(tag)) {
                            // The enclosure's url attribute is the audio address; an item without
                            // one is dropped at its end tag.
                            itemUrl = parser.getAttributeValue(null, "url");
                        } else if ("itunes:author".equals(tag)) {
                            itemAuthor = readText(parser);
                        } else if ("itunes:image".equals(tag)) {
                            itemImage = parser.getAttributeValue(null, "href");
                        }
                    } else if ("image".equals(tag)) {
                        inImage = true;
                    } else if (inImage) {
                        if ("url".equals(tag) && channelImage == null) {
                            channelImage = readText(parser);
                        }
                    } else if ("title".equals(tag)) {
                        channelTitle = readText(parser);
                    } else if ("description".equals(tag)) {
                        channelDescription = readText(parser);
                    } else if ("itunes:author".equals(tag)) {
                        channelAuthor = readText(parser);
                    } else if ("itunes:image".equals(tag)) {
                        // itunes:image always overwrites, while image/url only fills an empty
                        // value, so the itunes:image href wins whenever both are present.
                        channelImage = parser.getAttributeValue(null, "href");
                    } else if ("category".equals(tag) && channelCategory == null) {
                        channelCategory = readText(parser);
                    } else if ("itunes:category".equals(tag) && channelCategory == null) {
                        channelCategory = parser.getAttributeValue(null, "text");
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    String tag = parser.getName();
                    if ("item".equals(tag)) {
                        inItem = false;
                        // Example: an item with a title and description but no enclosure adds
                        // nothing.
                        if (itemUrl != null && itemUrl.length() > 0) {
                            AudioItem episode = new AudioItem(itemUrl, itemTitle, itemDescription, AudioItem.Source.REMOTE);
                            episode.artist = itemAuthor;
                            episode.imageUrl = itemImage;
                            episodes.add(episode);
                        }
                    } else if ("image".equals(tag)) {
                        inImage = false;
                    }
                }
                event = parser.next();
            }
            // When the feed has no channel title or description, the playlist entry's own title
            // and description are used instead.
            if (channelTitle == null) {
                channelTitle = entryTitle;
            }
            if (channelDescription == null) {
                channelDescription = entryDescription;
            }
            // Every episode takes the channel title as its album. Artist and image come from the
            // channel only when the item set none.
            for (AudioItem episode : episodes) {
                episode.album = channelTitle;
                if (episode.artist == null) {
                    episode.artist = channelAuthor;
                }
                if (episode.imageUrl == null) {
                    episode.imageUrl = channelImage;
                }
            }
            items.addAll(episodes);
            // Builder fields already set, by the caller or by an earlier feed, are kept, so the
            // first source to fill a field wins.
            if (title == null) {
                title = channelTitle;
            }
            if (author == null) {
                author = channelAuthor;
            }
            if (description == null) {
                description = channelDescription;
            }
            if (artwork == null) {
                artwork = channelImage;
            }
            if (category == null) {
                category = channelCategory;
            }
        }

        /**
         * The text inside the current element, skipping any child elements; leaves the parser on
         * the element's end tag.
         */
        private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
            StringBuilder text = new StringBuilder();
            // depth starts at 1 for the open element, and text of nested elements is appended too.
            // For example, <title>A<b>B</b>C</title> yields ABC and ends on the title end tag.
            int depth = 1;
            while (depth > 0) {
                int event = parser.next();
                if (event == XmlPullParser.START_TAG) {
                    depth++;
                } else if (event == XmlPullParser.END_TAG) {
                    depth--;
                } else if (event == XmlPullParser.TEXT) {
                    text.append(parser.getText());
                } else if (event == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
            // Surrounding whitespace is trimmed; an empty element gives an empty string, not null.
            return text.toString().trim();
        }

        private static String at(String[] values, int index) {
            // Returns null for a missing array or an index past its end.
            return values != null && index < values.length ? values[index] : null;
        }
    }

    /**
     * The asset folder of a storage key: its part before the first "/", or null.
     */
    static String folderOf(String name) {
        if (name == null) {
            return null;
        }
        int slash = name.indexOf('/');
        // slash > 0 also rejects a leading slash: a/b gives a, while /b and b give null.
        return slash > 0 ? name.substring(0, slash) : null;
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files. open() reads and parses
     * the file and sets timestamp, the save time; read() then makes the playlist. Bad content
     * marks the storage failed without throwing. Another thread may set state to CANCELLED.
     */
    public static class PlaylistStorage {
        /** Progress of a load or save; CANCELLED may be set from another thread. */
        public enum State {
            IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED
        }

        /**
         * Volatile because a cancel comes from another thread. Once the state is CANCELLED, moveTo
         * never leaves it.
         */
        public volatile State state = State.IDLE;
        /** Save time in epoch milliseconds, set by open(). */
        public long timestamp;

        /**
         * Only used for saving: a storage made with the no-argument constructor can open and read,
         * but write() fails.
         */
        private final Playlist playlist;
        /**
         * Set by a successful open(); read() returns null until then.
         */
        private JSONObject json;

        public PlaylistStorage() {
            this.playlist = null;
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        /** Moves to a new state unless another thread cancelled. */
        private boolean moveTo(State next) {
            // Example: a cancel after the read loop makes the later moveTo(DONE) return false, so
            // DONE never hides the cancel.
            if (state == State.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        /**
         * Reads the whole file. A missing file throws FileNotFoundException and a read error
         * IOException; content that is not a saved playlist marks the storage failed.
         */
        public void open(Context context, String fileName) throws FileNotFoundException, IOException {
            remember(context);
            // An already cancelled storage reads nothing and leaves json null.
            if (!moveTo(State.LOADING)) {
                return;
            }
            String text;
            // File.lastModified returns 0 for a missing file. This value is only used as the
            // fallback when the JSON has no savedAt.
            long modified = context.getFileStreamPath(fileName).lastModified();
            FileInputStream in;
            try {
                in = context.openFileInput(fileName);
            } catch (FileNotFoundException e) {
                moveTo(State.FAILED);
                throw e;
            }
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // A cancel between buffers stops reading. json stays null, and the finally
                    // block still closes the file.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
                // Decoding only after the whole file is read keeps intact any multi-byte UTF-8
                // characters that were split across buffers.
                text = bytes.toString("UTF-8");
            } catch (IOException e) {
                moveTo(State.FAILED);
                throw e;
            } finally {
                in.close();
            }
            try {
                JSONObject parsed = new JSONObject(text);
                // Valid JSON without an items array is not a saved playlist, so the load fails
                // without throwing.
                if (parsed.optJSONArray("items") == null) {
                    moveTo(State.FAILED);
                    return;
                }
                json = parsed;
                // Files without savedAt use the file's modification time instead.
                timestamp = parsed.optLong("savedAt", modified);
                moveTo(State.DONE);
            } catch (JSONException e) {
                moveTo(State.FAILED);
            }
        }

        /**
         * The playlist parsed by open(); null if there is none.
         */
        public Playlist read(Context context) {
            if (json == null) {
                return null;
            }
            JSONArray array = json.optJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            // Array entries that are not objects are skipped, so later items move up to lower
            // indices.
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                if (o != null) {
                    // Android's org.json removes a key when put is given a null value, so fields
                    // saved as null come back absent, and the null fallback here restores them.
                    String uri = o.optString("uri", null);
                    AudioItem item = new AudioItem(uri, o.optString("title", null), o.optString("description", null),
                            AudioItem.Source.fromType(o.optString("source", null), uri));
                    item.album = o.optString("album", null);
                    item.artist = o.optString("artist", null);
                    item.year = o.optString("year", null);
                    item.imageUrl = o.optString("imageUrl", null);
                    items.add(item);
                }
            }
            Playlist result = new Playlist(items);
            result.id = json.optString("id", null);
            result.name = json.optString("name", null);
            // Files without an id use the name, matching build().
            if (result.id == null) {
                result.id = result.name;
            }
            result.folder = json.optString("folder", null);
            result.title = json.optString("title", null);
            result.description = json.optString("description", null);
            result.artwork = json.optString("artwork", null);
            result.author = json.optString("author", null);
            result.category = json.optString("category", null);
            result.kind = json.optString("kind", null);
            result.source = json.optString("source", null);
            result.ownerClassName = json.optString("ownerClassName", null);
            // Unknown or missing enum names fall back to the defaults, so a bad mode string does
            // not fail the load.
            result.autoSaveMode = valueOf(AutoSaveMode.class, json.optString("autoSaveMode", null), AutoSaveMode.AUTOMATIC);
            result.shuffleMode = valueOf(ShuffleMode.class, json.optString("shuffleMode", null), ShuffleMode.SEQUENTIAL);
            result.repeatMode = valueOf(RepeatMode.class, json.optString("repeatMode", null), RepeatMode.OFF);
            result.position = json.optInt("position", -1);
            // Clamped against the loaded items, so an index beyond the saved list becomes -1.
            result.setCurrentIndex(json.optInt("currentIndex", -1));
            JSONArray order = json.optJSONArray("shuffleOrder");
            // The saved order is used only if it is a full permutation of the item indices. With
            // three items, [2,0,1] is kept, while [0,2,2] or [0,1,3] is dropped and playOrder()
            // makes a new one on first use under SHUFFLE.
            if (order != null && order.length() == items.size()) {
                int[] shuffleOrder = new int[order.length()];
                boolean[] seen = new boolean[order.length()];
                boolean valid = true;
                for (int i = 0; i < shuffleOrder.length && valid; i++) {
                    int index = order.optInt(i, -1);
                    // seen rejects duplicates, and the range check rejects indices outside the
                    // list.
                    valid = index >= 0 && index < seen.length && !seen[index];
                    if (valid) {
                        seen[index] = true;
                        shuffleOrder[i] = index;
                    }
                }
                if (valid) {
                    result.shuffleOrder = shuffleOrder;
                }
            }
            return result;
        }

        /**
         * Saves the playlist given to the constructor, with the current time as its save time.
         */
        public void write(Context context, String fileName) throws IOException {
            remember(context);
            moveTo(State.SAVING);
            // Without a playlist the state ends as FAILED and the caller gets an IOException.
            if (playlist == null) {
                moveTo(State.FAILED);
                throw new IOException("No playlist to save");
            }
            String text;
            try {
                // The JSON is built before the file is opened, so a failure here leaves any
                // existing file untouched.
                text = toJson(playlist).toString();
            } catch (JSONException e) {
                moveTo(State.FAILED);
                // Wrapped so that callers handle a single exception type.
                throw new IOException(e.getMessage());
            }
            // MODE_PRIVATE replaces any existing file of that name in the app's private files
            // rather than appending to it.
            FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } catch (IOException e) {
                moveTo(State.FAILED);
                throw e;
            } finally {
                out.close();
            }
            moveTo(State.DONE);
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject o = new JSONObject();
            // savedAt is what open() reads back as timestamp.
            o.put("savedAt", System.currentTimeMillis());
            o.put("id", p.id);
            o.put("name", p.name);
            o.put("folder", p.folder);
            o.put("title", p.title);
            o.put("description", p.description);
            o.put("artwork", p.artwork);
            o.put("author", p.author);
            o.put("category", p.category);
            o.put("kind", p.kind);
            o.put("source", p.source);
            o.put("ownerClassName", p.ownerClassName);
            // Modes are stored by enum name, which valueOf in read() maps back to the enum.
            o.put("autoSaveMode", p.autoSaveMode != null ? p.autoSaveMode.name() : null);
            o.put("shuffleMode", p.shuffleMode != null ? p.shuffleMode.name() : null);
            o.put("repeatMode", p.repeatMode != null ? p.repeatMode.name() : null);
            o.put("position", p.position);
            o.put("currentIndex", p.currentIndex);
            // The shuffle order is saved only once one exists, so a list that was never shuffled
            // reloads without one.
            if (p.shuffleOrder != null) {
                JSONArray order = new JSONArray();
                for (int index : p.shuffleOrder) {
                    order.put(index);
                }
                o.put("shuffleOrder", order);
            }
            JSONArray items = new JSONArray();
            // Items are written in list order, so the saved currentIndex and shuffle order still
            // refer to the same tracks.
            for (AudioItem item : p.items) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("source", item.source.name());
                entry.put("album", item.album);
                entry.put("artist", item.artist);
                entry.put("year", item.year);
                entry.put("imageUrl", item.imageUrl);
                items.put(entry);
            }
            o.put("items", items);
            return o;
        }

        /**
         * Example: ALL_TRACKS restores that mode, while null or REPEAT_ALL give the fallback, such
         * as OFF for repeatMode.
         */
        private static <E extends Enum<E>> E valueOf(Class<E> type, String name, E fallback) {
            if (name != null) {
                try {
                    return Enum.valueOf(type, name);
                } catch (IllegalArgumentException e) {
                    // an unknown name keeps the default
                }
            }
            return fallback;
        }
    }
}

/*
 * Holds an ordered list of tracks, a current index and a shuffle permutation. advance and previous
 * walk the play order that playOrder derives from the shuffle mode, and the permutation is rebuilt
 * whenever the track count changes. The public instance fields form the header and are found by
 * reflection, so copying, saving and loading pick up a new public field with no further code.
 * PlaylistFileTask saves a list as JSON with a save time and reads it back in two calls, load and
 * then toPlaylist. PlaylistBuilder is itself a Playlist whose header and items are filled in, and
 * build copies them into a fresh list.
 */
package com.fensaza.threedeesound;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of audio tracks with its play modes. A screen builds it from its resource arrays, or its
 * playlist manager reads it from the screen's saved file; the manager also expands it, which
 * fetches the remote playlist files (M3U) that the arrays name and adds their entries.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    /** MANUAL is a user's skip; AUTOMATIC is the player moving on when a track ends. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /**
     * Compared by matches; a list with no id matches no list, not even itself.
     */
    public String id;
    public String name;
    /** The asset folder that the asset tracks' uris are relative to. */
    public String folder;
    /**
     * Saved and loaded by enum name, as are the repeat and shuffle modes.
     */
    public ExpandMode expandMode;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** Set by the player while it plays this list; not saved. */
    public transient AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    // Header fields that the playlist managers carry over when they expand a list.
    public String description, category, language, version, author, created, modified, title,
        copyright, homepage, source, options, albumArtUri;
    /**
     * Each string field is saved only when it is not null; a null field is left out of the file
     * and stays null on load.
     */
    public String trackPathPrefix, trackDefaultId, defaultType, defaultLevel;
    /**
     * These are public, so a builder copies the bitmap references. toJson keeps only strings and
     * enums, so the bitmaps are never saved.
     */
    public Bitmap imageBitmap, trackTypeIconBitmap, smallImageBitmap;

    /**
     * Not public, so not part of the header. build copies a builder's items itself, and toJson
     * saves them as an array.
     */
    final List<AudioItem> items = new ArrayList<>();
    /** The play order in shuffle mode: a permutation of the item indexes. */
    private final List<Integer> shuffled = new ArrayList<>();
    /**
     * Neither saved nor copied by build, so a loaded or built list starts with no current track.
     */
    private int currentIndex = -1;

    /**
     * A list is expandable when one of its entries is a playlist file to fetch: its type says
     * "playlist", or its file is an M3U file.
     */
    public static boolean isExpandable(final Context context, final int typesResId, final int filesResId) {
        // Only as many entries as there are types are checked. A missing file entry is passed as
        // an empty string.
        final Resources res = context.getResources();
        final String[] types = res.getStringArray(typesResId);
        final String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < types.length; i++) {
            if (AudioItem.TrackType.of(types[i], i < files.length ? files[i] : "") == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a screen hands its list to the player. Playlists keep no shared state to
     * bring up to date, so there is nothing to prepare.
     */
    public static void prepareForSync() {
    }

    /** Whether the other is the same screen's list (the same id), whatever its tracks. */
    public boolean matches(final Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** Whether the other is this very list. */
    public boolean isIdentical(final Object other) {
        return this == other;
    }

    /** Whether the other plays its tracks in the same order as this one. */
    public boolean hasSameOrder(final Playlist other) {
        // Asking for the play order may first deal a new permutation on either list, if its track
        // count changed. In sequential mode two lists with the same number of tracks always match;
        // for example, both give [0, 1, 2] for three tracks.
        return other != null && playOrder().equals(other.playOrder());
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    public int indexOf(final AudioItem item) {
        // List.indexOf compares with equals and returns the first match.
        return items.indexOf(item);
    }

    /** The index of the first track at the uri, or -1. */
    public int indexOfUri(final String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Matches the exact string and returns the first of several tracks with the same uri.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getTrackUri(final int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public boolean isCurrentIndex(final int index) {
        // -1 is excluded so that, with no current track, no index counts as current.
        return index != -1 && index == currentIndex;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(final int index) {
        // Not range checked; an index outside the list makes getCurrentItem return null.
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Deals a new random play order for shuffle mode. */
    public void shuffle() {
        // Brings the permutation up to the current track count first, so the shuffle covers every
        // track. In sequential mode the new order takes effect only once shuffle mode is chosen.
        playOrder();
        Collections.shuffle(shuffled);
    }

    /** The indexes in the order they play: shuffled in shuffle mode, else as listed. */
    private List<Integer> playOrder() {
        // Rebuilt only when the count changes, so swapping tracks at the same count keeps the old
        // permutation.
        if (shuffled.size() != items.size()) {
            shuffled.clear();
            for (int i = 0; i < items.size(); i++) {
                shuffled.add(i);
            }
            Collections.shuffle(shuffled);
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return shuffled;
        }
        // The sequential order is made fresh on each call, so a caller changing it cannot touch
        // the shuffle permutation.
        final List<Integer> listed = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            listed.add(i);
        }
        return listed;
    }

    /**
     * Moves to the track that comes next. A track repeats only when it ends with repeat one set;
     * the end of the list wraps round, except when the last track ends with repeat off. Returns
     * false when nothing comes next.
     */
    public boolean advance(final AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // An automatic advance with repeat one keeps the same index, so the track plays again.
        // With no valid current track it falls through to a normal advance.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        final List<Integer> order = playOrder();
        // With no current track, indexOf gives -1, so position 0 picks the first track of the play
        // order.
        int position = order.indexOf(currentIndex) + 1;
        // For example, with three tracks in sequential order and current index 2, position is 3.
        // An automatic advance with repeat off stops there and keeps index 2; any other case wraps
        // to index 0.
        if (position == order.size()) {
            if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Moves to the track before the current one in play order, wrapping round at the start. */
    public void previous() {
        if (!items.isEmpty()) {
            final List<Integer> order = playOrder();
            final int position = order.indexOf(currentIndex);
            // A current index that is not in the order, such as -1, or one at position 0 wraps to
            // the last entry. With order [2, 0, 1] and current index 2, position 0 gives index 1.
            currentIndex = order.get((position <= 0 ? order.size() : position) - 1);
        }
    }

    /** The public fields of Playlist, which a builder copies and the file keeps. */
    private static List<Field> headerFields() {
        final List<Field> fields = new ArrayList<>();
        // Only Playlist's own declared fields are read, so a subclass's fields never join the
        // header. Their order is not fixed, which does no harm because each field is handled by
        // name.
        for (final Field f : Playlist.class.getDeclaredFields()) {
            final int m = f.getModifiers();
            // Private and package fields, items among them, are left out, and transient excludes
            // playerState, so these are neither copied nor saved.
            if (Modifier.isPublic(m) && !Modifier.isStatic(m) && !Modifier.isTransient(m)) {
                fields.add(f);
            }
        }
        return fields;
    }

    private void copyHeader(final Playlist from) {
        try {
            for (final Field f : headerFields()) {
                // References are copied, so both lists share the same bitmap objects.
                f.set(this, f.get(from));
            }
        } catch (final IllegalAccessException e) {
            // Wrapped as unchecked so that callers declare nothing.
            throw new IllegalStateException(e);
        }
    }

    JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        try {
            for (final Field f : headerFields()) {
                final Object value = f.get(this);
                // Null fields fail instanceof and are left out. Enums give their name, for example
                // ALL_TRACKS.
                if (value instanceof String || value instanceof Enum) {
                    json.put(f.getName(), value.toString());
                }
            }
        } catch (final IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        final JSONArray array = new JSONArray();
        for (final AudioItem item : items) {
            array.put(item.toJson());
        }
        json.put("items", array);
        return json;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Playlist fromJson(final JSONObject json) throws JSONException {
        final Playlist p = new Playlist();
        try {
            for (final Field f : headerFields()) {
                if (json.has(f.getName())) {
                    final String value = json.getString(f.getName());
                    // Enum fields are rebuilt from the saved name with Enum.valueOf, which throws
                    // IllegalArgumentException for a name the enum lacks. Every other header field
                    // gets the string as it is.
                    f.set(p, f.getType().isEnum() ? Enum.valueOf((Class) f.getType(), value) : value);
                }
            }
        } catch (final IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        // A file without items throws JSONException.
        final JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            p.items.add(AudioItem.fromJson(array.getJSONObject(i)));
        }
        return p;
    }

    static String readAll(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        // Stops when read returns -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        // Bytes are gathered first and decoded once, so a UTF-8 character split across two reads
        // still decodes correctly.
        return out.toString("UTF-8");
    }

    /**
     * Reads and writes a playlist file in the app's private files. load reads the header (its
     * save time in lastModified), toPlaylist then builds the list; a cancel set through state
     * stops it between steps.
     */
    public static class PlaylistFileTask {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a cancel set from another thread is seen between steps. There is no
         * cancel method; a caller cancels by setting CANCELLED here.
         */
        public volatile State state = State.PENDING;
        /** When the file was saved, in milliseconds. */
        public long lastModified;
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistFileTask() {
            this(null);
        }

        public PlaylistFileTask(final Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        private boolean begin() {
            // A cancelled task never starts again. Any other state, even DONE or FAILED, lets the
            // step run.
            if (isCancelled()) {
                return false;
            }
            state = State.RUNNING;
            return true;
        }

        private void end(final State result) {
            // Only a step that is still RUNNING records its result, so a cancel set during the
            // step is not overwritten.
            if (state == State.RUNNING) {
                state = result;
            }
        }

        /** A missing file throws FileNotFoundException; a file that is not a playlist fails. */
        public void load(final Context context, final String fileName) throws IOException {
            if (begin()) {
                try (InputStream in = context.openFileInput(fileName)) {
                    json = new JSONObject(readAll(in));
                    // A file without lastModified fails the load through JSONException.
                    lastModified = json.getLong("lastModified");
                    // Ends PENDING rather than DONE, so the task is ready for toPlaylist.
                    end(State.PENDING);
                } catch (final JSONException e) {
                    end(State.FAILED);
                }
            }
        }

        public Playlist toPlaylist(final Context context) throws IOException {
            // Returns null when no load has parsed the file yet, or when the task is cancelled.
            if (json == null || !begin()) {
                return null;
            }
            try {
                final Playlist p = fromJson(json);
                end(State.DONE);
                return p;
            } catch (final JSONException e) {
                end(State.FAILED);
                // Parse errors reach the caller as IOException.
                throw new IOException(e);
            }
        }

        public void save(final Context context, final String fileName) throws IOException {
            if (begin()) {
                // MODE_PRIVATE replaces any earlier file of that name.
                try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    // Needs the task to have been made with a playlist; the no-argument
                    // constructor is for loading.
                    final JSONObject data = playlist.toJson();
                    // This is the save time in milliseconds, which load reads back into
                    // lastModified.
                    data.put("lastModified", System.currentTimeMillis());
                    out.write(data.toString().getBytes("UTF-8"));
                    end(State.DONE);
                } catch (final JSONException e) {
                    end(State.FAILED);
                    throw new IOException(e);
                }
            }
        }
    }

    /**
     * Builds a playlist: a screen's from its resource arrays, or a manager's expansion of one,
     * where each playlist entry is fetched and replaced by the tracks it lists.
     */
    public static class PlaylistBuilder extends Playlist {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Volatile so that a cancel from another thread is seen by the fetching addTracks loop.
         */
        private volatile State state = State.PENDING;
        /**
         * Set by any fetch that fails; build then returns null.
         */
        private boolean failed;

        public PlaylistBuilder(final Context context) {
        }

        public PlaylistBuilder(final String id, final String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            // The fetching addTracks stops before its next entry; a fetch already under way runs
            // to its end first.
            state = State.CANCELLED;
        }

        /** Adds the arrays' entries as they are, with no fetching. */
        public PlaylistBuilder addTracks(final Context context, final int filesResId, final int titlesResId,
                                         final int descriptionsResId, final int typesResId) {
            // Does not change state and fetches nothing, so playlist entries are added as single
            // items.
            final Resources res = context.getResources();
            final String[] files = res.getStringArray(filesResId);
            final String[] titles = res.getStringArray(titlesResId);
            final String[] descriptions = res.getStringArray(descriptionsResId);
            final String[] types = res.getStringArray(typesResId);
            // The files array sets the count; missing titles, descriptions or types become empty
            // strings.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                    AudioItem.TrackType.of(entry(types, i), files[i])));
            }
            return this;
        }

        /**
         * Adds the entries, expanding each playlist entry into the tracks of the M3U file at its
         * uri. A file that can't be fetched fails the build.
         */
        public PlaylistBuilder addTracks(final String[] files, final String[] titles,
                                         final String[] descriptions, final String[] types) {
            // Only a fresh builder moves to RUNNING. A cancelled one stays cancelled and its loop
            // adds nothing.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                final AudioItem.TrackType type = AudioItem.TrackType.of(entry(types, i), files[i]);
                if (type != AudioItem.TrackType.PLAYLIST) {
                    items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                } else {
                    try {
                        // The entry's own title is dropped, and its description goes to every
                        // track the file lists.
                        addM3u(fetch(files[i]), entry(descriptions, i));
                    } catch (final IOException e) {
                        // A failure does not stop the loop: the other entries are still added, but
                        // build will return null.
                        failed = true;
                    }
                }
            }
            // A cancel during the loop leaves CANCELLED in place.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
            return this;
        }

        private static String entry(final String[] array, final int i) {
            return i < array.length ? array[i] : "";
        }

        private static String fetch(final String uri) throws IOException {
            // Blocks on the network, for up to ten seconds to connect and ten for each read.
            final URLConnection c = new URL(uri).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            try (InputStream in = c.getInputStream()) {
                // The whole body is read as UTF-8 text.
                return readAll(in);
            }
        }

        /** "#EXTINF:seconds,title" comes before each uri; -1 seconds marks a live stream. */
        private void addM3u(final String m3u, final String description) {
            String title = "";
            boolean live = false;
            // Splits on LF or CRLF line ends.
            for (String line : m3u.split("\r?\n")) {
                // Trimmed, so indentation and stray spaces around uris are ignored.
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    final int comma = line.indexOf(',');
                    // The duration runs from just after the 8-character "#EXTINF:" up to the
                    // comma. "#EXTINF:-1,Radio" gives a live stream titled Radio;
                    // "#EXTINF:215,Song" gives a file titled Song.
                    live = line.substring(8, comma < 0 ? line.length() : comma).trim().startsWith("-");
                    title = comma < 0 ? "" : line.substring(comma + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    items.add(new AudioItem(line, title, description,
                        live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE));
                    // Reset so the info applies only to the next uri; a uri with no #EXTINF before
                    // it becomes an untitled file.
                    title = "";
                    live = false;
                }
            }
        }

        /** The playlist, or null when a playlist entry could not be fetched. */
        public Playlist build() {
            if (failed) {
                return null;
            }
            // A plain Playlist, not a builder, so the builder's state and failure flag are not
            // carried over.
            final Playlist p = new Playlist();
            p.copyHeader(this);
            // The same AudioItem objects are shared. The new list has no current track and deals
            // its own shuffle.
            p.items.addAll(items);
            return p;
        }
    }
}

/*
 * Holds the tracks of one playlist as AudioItems, built in order from four parallel string arrays,
 * and walks them with a current index and a separate play order. PlaylistExpander gathers the
 * arrays and fields, merging new tracks without duplicates, and build turns them into a Playlist
 * whose play order is then shuffled or left sequential. PlaylistLoader stores the same fields and
 * arrays as one JSON object in a private file and rebuilds the playlist through an expander when
 * it is read. Only add changes items and order, so order stays a permutation of item positions.
 */
package com.dev.app.fadl.chakir;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks, built from the four string arrays of a screen (files, titles,
 * descriptions, track types), with a current track, a shuffle order and a repeat mode.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { MANUAL, AUTOMATIC }

    /** Why the playlist moves on: a user's request, or the end of the playing track. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public String id;
    public String key;
    public String title;
    public String folder;
    public String author;
    public String description;
    public String image;
    public String category;
    public String language;
    public String link;
    public String version;
    public String segments;
    public String prefix;
    public String extension;
    public String suffix;
    /**
     * Parallel arrays kept beside items for saving and comparing; build pads them to the length of
     * files.
     */
    public String[] files = new String[0];
    public String[] titles = new String[0];
    public String[] descriptions = new String[0];
    public String[] trackTypes = new String[0];
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** What the player last did with this playlist, shown by its screen. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Only add appends here, once per file, so positions match the indexes of the arrays.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /** Play order: positions into items; the identity unless shuffled. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * Stays -1 until build finds at least one track; after that it always holds a valid position,
     * since setCurrentIndex ignores bad ones.
     */
    private int currentIndex = -1;

    /**
     * A playlist that holds an entry of a remote type is kept in a file and expanded by its
     * manager; one of local tracks only is built straight from the resources.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        // Types beyond the last file, or files beyond the last type, are not looked at.
        int count = Math.min(types.length, res.getStringArray(filesResId).length);
        for (int i = 0; i < count; i++) {
            if (AudioItem.Source.of(types[i]).isRemote()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a screen's playlist is compared with the player's. Playlists share no state
     * between instances, so there is nothing to bring in line.
     */
    public static void sync() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range positions, including -1 for no current track, give null instead of
        // throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        // A bad index is ignored, and the current track stays as it was.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match, and the items' uris must not be null.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** A track that can be handed to the player: one that is there and has a location. */
    public boolean isPlayable(int index) {
        return isValidIndex(index) && !items.get(index).uri.isEmpty();
    }

    /** The same playlist: the same id. */
    public boolean isSameAs(Playlist other) {
        // Two playlists with null ids never match, not even the same object compared with itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same tracks in the same order. */
    public boolean hasSameTracks(Playlist other) {
        // Arrays.equals compares element by element, so a reordered or extended list differs.
        return other != null && java.util.Arrays.equals(files, other.files);
    }

    /** The same playlist with the same tracks. */
    public boolean matches(Object other) {
        return other instanceof Playlist && isSameAs((Playlist) other) && hasSameTracks((Playlist) other);
    }

    /** A new play order: random while shuffleMode is SHUFFLE, the list's own order otherwise. */
    public void shuffle() {
        // Sorting first restores 0..n-1, so SEQUENTIAL undoes an earlier shuffle and each shuffle
        // starts from the same list.
        Collections.sort(order);
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            Collections.shuffle(order);
        }
    }

    /**
     * Moves to the next track in play order and returns it, or null at the end of the list when
     * nothing repeats. ONE_TRACK repeats the track only when it ended by itself.
     */
    public AudioItem advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return null;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.TRACK_ENDED && isValidIndex(currentIndex)) {
            return getCurrentItem();
        }
        // A current index of -1 is not in order, so indexOf gives -1 and position 0 picks the
        // first track in play order. E.g. with order [2, 0, 1] and current 0, position is 2, so
        // track 1 comes next.
        int position = order.indexOf(currentIndex) + 1;
        // Past the end, a track that ended with repeat OFF stops here and returns null, leaving
        // the current index unchanged. A manual skip, or ALL_TRACKS, wraps to the start instead.
        // E.g. current 1 in order [2, 0, 1] wraps to track 2.
        if (position >= order.size()) {
            if (repeatMode == RepeatMode.OFF && reason == AdvanceReason.TRACK_ENDED) {
                return null;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return getCurrentItem();
    }

    /** Moves to the previous track in play order, wrapping round to the last. */
    public AudioItem previous() {
        if (items.isEmpty()) {
            return null;
        }
        // A current index of -1 gives -2 and the first track gives -1, and both wrap to the last
        // track in play order. Repeat mode plays no part here.
        int position = order.indexOf(currentIndex) - 1;
        currentIndex = order.get(position < 0 ? order.size() - 1 : position);
        return getCurrentItem();
    }

    private void add(String file, String title, String description, String type) {
        items.add(new AudioItem(title, description, file, AudioItem.Source.of(type)));
        // The new item's position equals the old size, so order gains that position at its end and
        // stays a permutation until shuffle.
        order.add(order.size());
    }

    /**
     * Builds a playlist from string arrays and metadata, merging new tracks after the ones it
     * already holds (a file already present is not added twice).
     */
    public static class PlaylistExpander {
        /**
         * Same fields as Playlist; build copies each one across, and getPlaylist fills them from
         * JSON.
         */
        public String id;
        public String key;
        public String title;
        public String folder;
        public String author;
        public String description;
        public String image;
        public String category;
        public String language;
        public String link;
        public String version;
        public String segments;
        public String prefix;
        public String extension;
        public String suffix;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Volatile so that another thread sees the state set by expand and cancel.
         */
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean cancelled;

        /**
         * The context is not used, and all fields start null or at their defaults.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        public PlaylistExpander expand(String[] newFiles, String[] newTitles, String[] newDescriptions, String[] newTypes) {
            running = true;
            // Null arrays start as empty lists, so a fresh expander merges into nothing.
            List<String> f = list(files), t = list(titles), d = list(descriptions), y = list(trackTypes);
            // A cancel stops the merge between files, but what was merged so far is still stored
            // and the expander still ends as finished.
            for (int i = 0; i < newFiles.length && !cancelled; i++) {
                // The lookup in f includes files added earlier in this loop, so repeats inside
                // newFiles are dropped too. E.g. files [a, b] and newFiles [b, c, c] give [a, b,
                // c], with c's title taken from newTitles[1].
                if (!f.contains(newFiles[i])) {
                    f.add(newFiles[i]);
                    // A short or null parallel array gives "" for that entry, so the four lists
                    // keep one length.
                    t.add(at(newTitles, i));
                    d.add(at(newDescriptions, i));
                    y.add(at(newTypes, i));
                }
            }
            files = f.toArray(new String[0]);
            titles = t.toArray(new String[0]);
            descriptions = d.toArray(new String[0]);
            trackTypes = y.toArray(new String[0]);
            running = false;
            finished = true;
            return this;
        }

        public Playlist build() {
            Playlist p = new Playlist();
            p.id = id;
            p.key = key;
            p.title = title;
            p.folder = folder;
            p.author = author;
            p.description = description;
            p.image = image;
            p.category = category;
            p.language = language;
            p.link = link;
            p.version = version;
            p.segments = segments;
            p.prefix = prefix;
            p.extension = extension;
            p.suffix = suffix;
            p.loadMode = loadMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            // Null files build an empty playlist; p.files then shares this array, while the other
            // three get padded copies.
            String[] f = files == null ? new String[0] : files;
            for (int i = 0; i < f.length; i++) {
                p.add(f[i], at(titles, i), at(descriptions, i), at(trackTypes, i));
            }
            p.files = f;
            // Each parallel array gets exactly one entry per file, cut or filled with "" as
            // needed.
            p.titles = array(titles, f.length);
            p.descriptions = array(descriptions, f.length);
            p.trackTypes = array(trackTypes, f.length);
            // Left at -1 for an empty list, so getCurrentItem returns null.
            if (p.size() > 0) {
                p.currentIndex = 0;
            }
            // add built the order sequentially; this applies the shuffleMode copied above.
            p.shuffle();
            return p;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isPending() {
            // True only before expand runs and before any cancel.
            return !running && !finished && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isFinished() {
            return finished;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        private static List<String> list(String[] a) {
            List<String> l = new ArrayList<>();
            if (a != null) {
                Collections.addAll(l, a);
            }
            return l;
        }

        private static String at(String[] a, int i) {
            // A missing array, or an index past its end, reads as "".
            return a != null && i < a.length ? a[i] : "";
        }

        private static String[] array(String[] a, int n) {
            String[] r = new String[n];
            for (int i = 0; i < n; i++) {
                r[i] = at(a, i);
            }
            return r;
        }
    }

    /** Reads and writes a playlist as a JSON file in the app's private storage. */
    public static class PlaylistLoader {
        /**
         * READING and WRITING mark a job in progress; FINISHED, FAILED and CANCELLED tell how it
         * ended.
         */
        public enum LoaderState { PENDING, READING, WRITING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile for readers on other threads. Changes made in this class go through moveTo,
         * which keeps CANCELLED once it is set.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file read by load was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Set only by the one-argument constructor and read by save, which needs it.
         */
        private Playlist playlist;
        /**
         * Parsed content of the last read; getPlaylist returns null while it is null.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing one throws FileNotFoundException, bad content fails the loader. */
        public void load(Context context, String fileName) throws IOException {
            // Once cancelled, load returns at once with nothing read and no exception.
            if (!moveTo(LoaderState.READING)) {
                return;
            }
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                // After a good read the state stays READING, and only getPlaylist moves it to
                // FINISHED.
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                // Bad JSON, or a missing or non-numeric timestamp, marks FAILED without throwing;
                // when only the timestamp is bad, json has already been set.
                moveTo(LoaderState.FAILED);
            } catch (FileNotFoundException e) {
                // nothing to read is no failure of the loader: the caller reports NOT_FOUND
                moveTo(LoaderState.FINISHED);
                // It is caught ahead of IOException, its superclass, so a missing file ends
                // FINISHED rather than FAILED yet still reaches the caller.
                throw e;
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        /** The playlist of the file read by load, or null when nothing was read. */
        public Playlist getPlaylist(Context context) {
            if (json == null || isCancelled()) {
                return null;
            }
            // save drops null fields, because org.json's put removes a key given null, so
            // optString with a null fallback restores them as null.
            PlaylistExpander e = new PlaylistExpander(json.optString("id", null), json.optString("title", null));
            e.key = json.optString("key", null);
            e.folder = json.optString("folder", null);
            e.author = json.optString("author", null);
            e.description = json.optString("description", null);
            e.image = json.optString("image", null);
            e.category = json.optString("category", null);
            e.language = json.optString("language", null);
            e.link = json.optString("link", null);
            e.version = json.optString("version", null);
            e.segments = json.optString("segments", null);
            e.prefix = json.optString("prefix", null);
            e.extension = json.optString("extension", null);
            e.suffix = json.optString("suffix", null);
            // valueOf throws IllegalArgumentException for an unknown name, which getPlaylist does
            // not catch.
            e.loadMode = LoadMode.valueOf(json.optString("loadMode", LoadMode.AUTOMATIC.name()));
            e.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            e.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            e.files = strings(json.optJSONArray("files"));
            e.titles = strings(json.optJSONArray("titles"));
            e.descriptions = strings(json.optJSONArray("descriptions"));
            e.trackTypes = strings(json.optJSONArray("trackTypes"));
            Playlist p = e.build();
            // An out-of-range saved index is ignored, keeping the 0 set by build, or -1 when the
            // list is empty.
            p.setCurrentIndex(json.optInt("currentIndex", 0));
            moveTo(LoaderState.FINISHED);
            return p;
        }

        public void save(Context context, String fileName) throws IOException {
            if (!moveTo(LoaderState.WRITING)) {
                return;
            }
            // Needs a loader made with a playlist; the no-argument constructor leaves none.
            Playlist p = playlist;
            // MODE_PRIVATE replaces any existing file of that name.
            try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONObject o = new JSONObject();
                // The save time is what load later reads back as timestamp.
                o.put("timestamp", System.currentTimeMillis());
                o.put("id", p.id).put("key", p.key).put("title", p.title).put("folder", p.folder);
                o.put("author", p.author).put("description", p.description).put("image", p.image);
                o.put("category", p.category).put("language", p.language).put("link", p.link);
                o.put("version", p.version).put("segments", p.segments).put("prefix", p.prefix);
                o.put("extension", p.extension).put("suffix", p.suffix);
                o.put("loadMode", p.loadMode.name()).put("shuffleMode", p.shuffleMode.name());
                // currentIndex is written as -1 for an empty playlist.
                o.put("repeatMode", p.repeatMode.name()).put("currentIndex", p.currentIndex);
                o.put("files", new JSONArray(p.files)).put("titles", new JSONArray(p.titles));
                o.put("descriptions", new JSONArray(p.descriptions)).put("trackTypes", new JSONArray(p.trackTypes));
                out.write(o.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                // Wrapped so that callers handle one exception type for every save failure.
                throw new IOException(e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
            // Reached only after the stream has closed, so FINISHED means the whole file has been
            // written.
            moveTo(LoaderState.FINISHED);
        }

        /** A cancelled loader stays cancelled. */
        private synchronized boolean moveTo(LoaderState next) {
            if (state == LoaderState.CANCELLED) {
                // A false return makes load and save return without touching the file.
                return false;
            }
            state = next;
            return true;
        }

        private static String[] strings(JSONArray a) {
            // A missing array becomes an empty one, so build sees zero tracks.
            String[] r = new String[a == null ? 0 : a.length()];
            for (int i = 0; i < r.length; i++) {
                r[i] = a.optString(i);
            }
            return r;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.READING || state == LoaderState.WRITING;
        }

        public boolean isLoading() {
            return state == LoaderState.READING;
        }

        public boolean isSaving() {
            return state == LoaderState.WRITING;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }
    }
}

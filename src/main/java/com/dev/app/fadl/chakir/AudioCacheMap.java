/*
 * Keeps an in-memory cache index keyed by source URL, where each key maps to a CacheItem holding
 * state, file path, progress and completion. Lookups through getItem never create entries and fall
 * back to CacheItem.empty(), while every setter goes through item(), which creates the entry on
 * first write. read and write convert the whole map to and from one JSON object in the app's
 * private files, with one nested object per URL. setStatus reports only real state changes to
 * statusListener, and createPath with isPathTaken keeps download paths distinct among entries.
 */
package com.dev.app.fadl.chakir;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache in memory: one {@link CacheItem} per source URL. It is kept in an audio
 * cache file (JSON, in the app's private files) by the loader, saver and updater services.
 */
public class AudioCacheMap {

    /** Told when a cached file was deleted, or could not be. */
    public interface DeleteListener {
        void onDeleted(String fromUri, String path, boolean success);
    }

    /**
     * A shared instance built with no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public DeleteListener deleteListener;
    public AudioCacheListener.StatusListener statusListener;
    /**
     * ConcurrentHashMap throws on null keys, which is why contains and getItem check for null
     * first; the setters have no such check.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Creates and stores a blank CacheItem on first use, so any setter call adds the URL to the
     * map.
     */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    public boolean contains(String fromUri) {
        return fromUri != null && items.containsKey(fromUri);
    }

    public CacheItem getItem(String fromUri) {
        CacheItem item = fromUri != null ? items.get(fromUri) : null;
        // A null or unknown URL gets CacheItem.empty() instead of null, so callers can read its
        // fields directly.
        return item != null ? item : CacheItem.empty();
    }

    public boolean isCached(String fromUri) {
        return getItem(fromUri).completed;
    }

    /** The path of a tracked URL's file; a key that is itself the path of a tracked file is its own path. */
    public String getPath(String fromUri) {
        // For example, if URL a maps to /x/a.mp3, then getPath("/x/a.mp3") finds no such key but
        // sees the path in use, so it returns "/x/a.mp3" itself, while getPath("a") returns the
        // stored path.
        if (!contains(fromUri) && isPathTaken(fromUri, null)) {
            return fromUri;
        }
        return getItem(fromUri).path;
    }

    public void setPath(String fromUri, String path) {
        item(fromUri).path = path;
    }

    public CacheItem.CacheState getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    public void setStatus(String fromUri, CacheItem.CacheState state) {
        CacheItem item = item(fromUri);
        // An equal state returns without calling the listener, so repeated calls with the same
        // state notify only once.
        if (item.state != state) {
            item.state = state;
            // The field is read once into a local, so the null check and the call always see the
            // same listener.
            AudioCacheListener.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(fromUri, state);
            }
        }
    }

    public void setProgress(String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    public void setCached(String fromUri, boolean cached) {
        item(fromUri).completed = cached;
    }

    /** The folder downloads go to: the app's own podcasts folder on external storage. */
    public String getFolder() {
        // The path is built by hand as external storage, then Android/data/<package>/files, then
        // the standard podcasts directory name.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.dev.app.fadl.chakir/files/" + Environment.DIRECTORY_PODCASTS).getPath();
    }

    /** A path in the folder named after the URL's last segment, made unique among the items. */
    public String createPath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        // A URL with no last path segment, such as a bare host, falls back to the name "audio".
        if (name == null || name.isEmpty()) {
            name = "audio";
        }
        File file = new File(getFolder(), name);
        // For example, if song.mp3 is held by another URL, this tries 1_song.mp3, then 2_song.mp3,
        // and so on; the URL's own entry is skipped, so asking again for its path returns the same
        // name.
        for (int n = 1; isPathTaken(file.getPath(), fromUri); n++) {
            file = new File(getFolder(), n + "_" + name);
        }
        return file.getPath();
    }

    private boolean isPathTaken(String path, String fromUri) {
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            // An entry with a null path never matches, and a null path argument matches nothing.
            if (!e.getKey().equals(fromUri) && path != null && path.equals(e.getValue().path)) {
                return true;
            }
        }
        return false;
    }

    /** Takes in the items of another map that this one lacks, or that are cached there only. */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
            CacheItem mine = items.get(e.getKey());
            // For example, if this map's entry is in progress and the other's is completed, the
            // other replaces it; if both are completed, this map's entry stays. Replacements store
            // the other map's CacheItem object itself.
            if (mine == null || !mine.completed && e.getValue().completed) {
                items.put(e.getKey(), e.getValue());
            }
        }
    }

    /** Reads an audio cache file; FileNotFoundException when there is none. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // openFileInput throws FileNotFoundException when the file is absent, and it passes
        // through unchanged because the catch below does not take IOException.
        try (InputStream in = context.openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            // The whole file is gathered in 8 KB reads and decoded as UTF-8, the same encoding
            // that write uses.
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            AudioCacheMap map = new AudioCacheMap(null);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject o = json.getJSONObject(key);
                CacheItem item = map.item(key);
                // valueOf throws IllegalArgumentException for an unknown state name and a missing
                // key throws JSONException; both become an IOException that names the file.
                item.state = CacheItem.CacheState.valueOf(o.getString("state"));
                item.path = o.getString("path");
                item.completed = o.getBoolean("completed");
                item.progress = o.getInt("progress");
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad audio cache file " + filename, e);
        }
    }

    void write(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces any existing file, so the whole map is rewritten on each call.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                // Each URL becomes a key whose object holds the same four names that read expects:
                // state, path, completed and progress.
                json.put(e.getKey(), new JSONObject().put("state", item.state.name()).put("path", item.path)
                        .put("completed", item.completed).put("progress", item.progress));
            }
            out.write(json.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            // JSON errors are wrapped so callers handle a single exception type.
            throw new IOException(e);
        }
    }
}

/*
 * Runs the same tests against each of ten playlist managers, each an IntentService found by name
 * from its number. Action and broadcast names carry a prefix made from the number, while all
 * extras share the one EXTRA prefix. send builds an intent, runs it on the test thread through the
 * service controller and idles the main looper so the manager's broadcasts arrive. The manager's
 * static playlist getter and setter are found by reflection, and its status is read from its own
 * shared preferences under "STATUS".
 */
package com.dev.app.fadl.chakir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Each of the ten playlist managers, driven by the intents its screen sends. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are the same for all ten managers, unlike action and broadcast names.
     */
    private static final String EXTRA = "com.dev.app.fadl.chakir.PlaylistManager.extra.";

    /**
     * Each case is named after its number, so a failure shows which manager broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        List<Object[]> list = new ArrayList<>();
        for (String n : new String[] {"469119", "469121", "469123", "469124", "469125", "469128", "469129", "469131", "469132", "469133"}) {
            list.add(new Object[] {n});
        }
        return list;
    }

    private final String number;
    private final Class<? extends IntentService> manager;
    private final List<Intent> broadcasts = new ArrayList<>();
    private Context context;

    @SuppressWarnings("unchecked")
    public PlaylistManagerTest(String number) throws Exception {
        this.number = number;
        // Class.forName fails the test's construction if no manager exists for the number.
        manager = (Class<? extends IntentService>) Class.forName("com.dev.app.fadl.chakir.Audio" + number + "_PlaylistManager");
    }

    @Before
    public void listen() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private String prefix() {
        return "com.dev.app.fadl.chakir.Audio" + number + ".PlaylistManager.";
    }

    /**
     * extras alternate key and value; each key gets the EXTRA prefix, the value's type picks the
     * putExtra overload, and any other value is cast to String.
     */
    private IntentServiceController<? extends IntentService> send(String action, Object... extras) {
        Intent intent = new Intent(prefix() + "action." + action, null, context, manager);
        for (int i = 0; i < extras.length; i += 2) {
            String key = EXTRA + extras[i];
            Object value = extras[i + 1];
            if (value instanceof Integer) intent.putExtra(key, (Integer) value);
            else if (value instanceof Long) intent.putExtra(key, (Long) value);
            else if (value instanceof Boolean) intent.putExtra(key, (Boolean) value);
            else intent.putExtra(key, (String) value);
        }
        // handleIntent runs onHandleIntent with the intent on this thread, so the work is done
        // when send returns.
        IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager, intent).create();
        controller.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Returns the first static method whose name ends in "Playlist" that either takes one Playlist
     * or takes nothing and returns a Playlist, opened for reflective calls.
     */
    private Method playlistAccessor(boolean setter) {
        for (Method m : manager.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getName().endsWith("Playlist")
                    && (setter ? m.getParameterCount() == 1 && m.getParameterTypes()[0] == Playlist.class
                               : m.getParameterCount() == 0 && m.getReturnType() == Playlist.class)) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new AssertionError("no playlist accessor");
    }

    private String status() {
        // Mode 0 is private mode; the preferences name is the broadcast prefix without its
        // trailing dot.
        return context.getSharedPreferences("com.dev.app.fadl.chakir.Audio" + number + ".PlaylistManager", 0).getString("STATUS", null);
    }

    private List<String> actions() {
        List<String> names = new ArrayList<>();
        for (Intent i : broadcasts) {
            // Drops the prefix and "broadcast." to leave the short name, such as "PLAYLIST_SAVED".
            names.add(i.getAction().substring(prefix().length() + "broadcast.".length()));
        }
        return names;
    }

    @Test
    public void expandSavesAndLoadBringsItBack() throws Exception {
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander("list-" + number, "Songs");
        // Installs an empty playlist with the id the player will wait for.
        playlistAccessor(true).invoke(null, template.build());
        String file = "Audio" + number + "_playlist.json";
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        // The player asks for track 1 of a playlist it does not yet have, so it waits until the
        // manager publishes one.
        player.onStartCommand(new Intent(player.getPlayAction(), null, context, AudioService.class)
                .putExtra("com.dev.app.fadl.chakir.extra.PLAYLIST_ID", "list-" + number)
                .putExtra("com.dev.app.fadl.chakir.extra.TRACK_INDEX", 1), 0, 1);
        // Every manager is expanded from the same Audio469121 resource arrays and saved right
        // after.
        send("EXPAND", "FILES_RES_ID", R.array.Audio469121_track_files, "TITLES_RES_ID", R.array.Audio469121_track_titles,
                "DESCRIPTIONS_RES_ID", R.array.Audio469121_track_descriptions, "TRACK_TYPES_RES_ID", R.array.Audio469121_track_types,
                "FILENAME", file, "SAVE_AFTER_EXPANDING", true);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
        assertEquals("list-" + number, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("SAVED", status());
        assertTrue(new File(context.getFilesDir(), file).length() > 0);
        // Expanding must hand the list to the waiting player, which then plays item 1.
        assertEquals("the waiting player gets the expanded list", "Evening Tide", player.getTrackTitle());

        // Clearing the static playlist makes sure the checks below see what LOAD read from the
        // file.
        playlistAccessor(true).invoke(null, (Playlist) null);
        broadcasts.clear();
        // The file was written moments ago, well within the 60000 ms age limit, so it is FRESH.
        send("LOAD", "FILENAME", file, "MAX_AGE_MILLISECS", 60000L);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), actions());
        assertEquals("FRESH", status());
        Playlist loaded = (Playlist) playlistAccessor(false).invoke(null);
        // The resource arrays give four items, and the fourth is a live source.
        assertEquals(4, loaded.size());
        assertEquals("Evening Tide", loaded.getItem(1).title);
        assertTrue(loaded.getItem(3).source.isLive());

        broadcasts.clear();
        send("SAVE", "FILENAME", "copy.json");
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), actions());
        assertTrue(new File(context.getFilesDir(), "copy.json").exists());
    }

    @Test
    public void loadOfMissingOrCorruptFileIsNotLoaded() throws Exception {
        send("LOAD", "FILENAME", "missing.json");
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), actions());
        // The reason is reported twice: in the broadcast's STATUS extra and in the stored status.
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("NOT_FOUND", status());

        // A file that exists but is not JSON must give ERROR_LOADING rather than NOT_FOUND.
        try (FileOutputStream out = context.openFileOutput("bad.json", 0)) {
            out.write("not json".getBytes("UTF-8"));
        }
        broadcasts.clear();
        send("LOAD", "FILENAME", "bad.json");
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), actions());
        assertEquals("ERROR_LOADING", status());
    }

    @Test
    public void staleFileIsRefused() throws Exception {
        playlistAccessor(true).invoke(null, new Playlist.PlaylistExpander("old", "Old").build());
        send("SAVE", "FILENAME", "old.json");
        // After the 20 ms sleep the file is older than the 5 ms limit passed to LOAD, so it is
        // refused as STALE.
        Thread.sleep(20);
        broadcasts.clear();
        send("LOAD", "FILENAME", "old.json", "MAX_AGE_MILLISECS", 5L);
        assertEquals("STALE", status());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), actions());
    }

    @Test
    public void cancelEndsTheRunCancelled() throws Exception {
        playlistAccessor(true).invoke(null, new Playlist.PlaylistExpander("c", "C").build());
        IntentServiceController<? extends IntentService> controller = send("SAVE", "FILENAME", "c.json");
        IntentService service = controller.get();
        // CANCEL goes through onStartCommand of the instance that already ran SAVE; LOAD and
        // EXPAND then run on that same instance.
        service.onStartCommand(new Intent(prefix() + "action.CANCEL", null, context, manager), 0, 2);
        broadcasts.clear();
        Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // onHandleIntent is called directly so the LOAD runs on this thread after the cancel.
        handle.invoke(service, new Intent(prefix() + "action.LOAD", null, context, manager).putExtra(EXTRA + "FILENAME", "c.json"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED_LOADING", status());
        assertEquals(Arrays.asList("ERROR"), actions());
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        broadcasts.clear();
        handle.invoke(service, new Intent(prefix() + "action.EXPAND", null, context, manager));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED_EXPANDING", status());
        // After the record is cleared, the cancelled EXPAND must also send exactly one ERROR.
        assertEquals("told once", Arrays.asList("ERROR"), actions());
    }

    @Test
    public void expandWithoutPlaylistIsAnError() throws Exception {
        playlistAccessor(true).invoke(null, (Playlist) null);
        send("EXPAND", "FILENAME", "x.json");
        // With no playlist to expand, the run ends ERROR_EXPANDING with one ERROR broadcast and no
        // PLAYLIST_ID extra.
        assertEquals("ERROR_EXPANDING", status());
        assertEquals(Arrays.asList("ERROR"), actions());
        assertNull(broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
    }
}

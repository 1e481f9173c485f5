/*
 * Static helpers drive a screen's playlist list as a user would. They scroll to a row, build the
 * row's context menu, pick the entry whose group and item id match, then run the services it
 * started. The same steps also cover a lookup cut short by rotation, a download followed by a
 * delete, and writing a playlist file before a screen starts.
 */
package com.dev.app.fadl.chakir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.File;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What the screen tests do the same way on every screen. */
final class Screens {

    private Screens() {
    }

    /** Picks a track's context menu entry, as a long press on the row and a tap would, and runs what it starts. */
    static void choose(Activity screen, int group, int position) throws Exception {
        select(screen, group, position);
        Host.runServices();
    }

    /** Builds the menu that a long press on the row builds and taps its entry; fails when the row offers none. */
    static void select(Activity screen, int group, int position) {
        // Scrolling and idling the main looper first make sure a view holder exists for the row;
        // otherwise findViewHolderForAdapterPosition would return null.
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // The menu entries use the row position as their item id, so the group and the
            // position together pick one entry.
            if (item.getGroupId() == group && item.getItemId() == position) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        fail("row " + position + " offers no entry of group " + group);
    }

    /**
     * Asks for a track's info and rotates the screen before the lookup ends, then lets the recreated
     * screen bring back its progress dialog, as Android does, and load its playlist; the dialog
     * that shows last.
     */
    static Dialog infoAskedJustBeforeARotation(ActivityController<? extends Activity> controller, int position) throws Exception {
        // A no-op executor queues the info lookup but never runs it, so the lookup is still
        // pending when the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        select(controller.get(), 6, position);
        // The executor is restored to run tasks at once before recreating, so the new screen's
        // playlist load completes synchronously.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller.recreate();
        controller.get().showDialog(3);
        Host.runServices();
        return ShadowDialog.getLatestDialog();
    }

    /** Downloads the second track of the screen's list into the cache and deletes it again. */
    static void downloadAndDelete(Activity screen, String episode) throws Exception {
        choose(screen, PlaylistAdapter.GROUP_DOWNLOAD, 1);
        File file = new File(Host.cacheService.getCachePath(episode));
        // The cached file must match the served song's size byte for byte, which shows the
        // download finished.
        assertEquals(LocalServer.SONG.length, file.length());
        choose(screen, PlaylistAdapter.GROUP_DELETE_DOWNLOAD, 1);
        // Idling lets the delete's queued main-thread work finish before the file and the cache
        // state are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(Host.cacheService.isCached(episode));
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Saves the screen's playlist file as its manager would: an asset track, an episode and a live
     * stream, so the screen loads it on start instead of the shipped tracks.
     */
    static void savePlaylist(String screen, String episode, String stream) throws Exception {
        // The four arrays run in parallel, one entry per track: file, title, description, source.
        Playlist saved = new Playlist.PlaylistExpander(screen, screen).expand(
                new String[] {"morning_walk.mp3", episode, stream}, new String[] {"Morning Walk", "Episode 1", "Live Radio"},
                new String[] {"Piano", "The first episode", "The station live"}, new String[] {"asset", "url", "stream"}).build();
        new Playlist.PlaylistLoader(saved).save(RuntimeEnvironment.getApplication(), screen + "_playlist.json");
    }
}

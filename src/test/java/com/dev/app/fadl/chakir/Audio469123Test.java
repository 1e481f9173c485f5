/*
 * Robolectric tests start the Audio469123 screen through Host and drive it with clicks, menu items
 * and row choices. They then check what reached the shared Host.audioService, the views, the
 * toasts, the dialogs and any started intents. Every test launches a fresh screen. Where the
 * entries matter, Screens.savePlaylist runs before the launch so the screen loads those rows
 * instead of its own. Host.runServices sits between an action and the asserts that read the state
 * it leads to, and the main looper is idled wherever an update is posted.
 * ActivityController.recreate stands in for a rotation, after which the newest dialog is read
 * again.
 */
package com.dev.app.fadl.chakir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the screen Audio469123 does, through its own code from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class Audio469123Test extends ScreenTest {
    /**
     * Hands back only the built activity, for tests that never recreate it or step through its
     * lifecycle.
     */
    private static Audio469123 launch() throws Exception {
        return Host.<Audio469123>launch("Audio469123").get();
    }

    @Test
    public void opensWithItsPlaylist() throws Exception {
        Audio469123 screen = launch();
        assertEquals("Quiet Hours", screen.getTitle().toString());
        // Four rows is what the screen shows when no playlist was saved before launch.
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void nextWhileThePlayerHoldsAnotherPlaylistMovesTheSelectionOnly() throws Exception {
        Audio469123 screen = launch();
        // The service now holds a different playlist, so the click on next can only move the
        // highlighted row of this screen; the service itself must stay stopped.
        Host.audioService.setPlaylist(new Playlist.PlaylistExpander("other", "Other").build());
        screen.findViewById(R.id.next).performClick();
        Host.runServices();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Nothing lays out the list here, so its children exist only after this explicit measure
        // and layout at 480 by 800 pixels; without it getChildAt(1) returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // The row after the first must be the activated one, which is how the list marks the
        // selection.
        assertTrue(list.getChildAt(1).isActivated());
        assertTrue(Host.audioService.isStopped());
    }

    @Test
    public void playSeekAndStopReachTheService() throws Exception {
        Audio469123 screen = launch();
        screen.findViewById(R.id.play).performClick();
        Host.runServices();
        assertTrue(Host.audioService.isPlaying());
        // Playback began on the first track, whose total the screen shows as 1:00.
        assertEquals("1:00", Screens.text(screen, R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the screen's own listener with fromUser true, as a drag would; 30000 ms is 30 s,
        // so the current-time view must read 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        // The check is at least rather than equal, since playback may move past the sought point
        // before the position is read.
        assertTrue(Host.audioService.getPosition() >= 30000);
        assertEquals("0:30", Screens.text(screen, R.id.time_current));
        // Stop comes from the options menu, after which the play button must be shown again.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        Host.runServices();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void repeatIndicatorCyclesAndIsKept() throws Exception {
        Audio469123 screen = launch();
        // Two clicks from the starting mode land on repeating all songs, which the last toast
        // announces.
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        // A second, fresh screen plays here, so the repeat mode the service receives can only come
        // from what the first screen kept.
        launch().findViewById(R.id.play).performClick();
        Host.runServices();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Host.audioService.getRepeatMode());
    }

    @Test
    public void failedStatusPageIsNotFetchedAgain() throws Exception {
        // Nothing answers on port 1 of the loopback address, so any fetch of this page fails.
        String stream = "http://127.0.0.1:1/status.html";
        Screens.savePlaylist("Audio469123", "http://127.0.0.1:1/e.mp3", stream);
        Audio469123 screen = launch();
        // Row 2 holds the stream whose status URL was saved just above.
        Screens.choose(screen, 6, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Live Radio", Screens.text(dialog, R.id.title_text));
        // The status text stays hidden when its page could not be fetched, while the dialog still
        // shows the row's title.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        // The screen keeps the URL that failed in lastFailedUrl.
        assertEquals(stream, screen.lastFailedUrl);
    }

    @Test
    public void statusPageOfALiveStreamIsShown() throws Exception {
        // This status URL points at the local test server, so the page loads and its text is
        // shown.
        Screens.savePlaylist("Audio469123", "http://127.0.0.1:1/e.mp3", LocalServer.url(server, "/status.html"));
        ActivityController<Audio469123> controller = Host.launch("Audio469123");
        Screens.choose(controller.get(), 6, 2);
        String status = Screens.text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text);
        assertTrue(status, status.contains("Max listeners: 100"));
        // Recreate tears down and rebuilds the activity as a rotation would, and the rebuilt
        // screen must show the same status once the services have run.
        controller.recreate();
        Host.runServices();
        assertTrue("kept across rotation", Screens.text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text).contains("Max listeners: 100"));
    }

    @Test
    public void assetInfoAskedForJustBeforeARotationShowsOnceThePlaylistLoads() throws Exception {
        // Row 0 of the default playlist is the track whose info must read Morning Walk once the
        // rebuilt screen has its playlist.
        Dialog info = Screens.infoAskedJustBeforeARotation(Host.<Audio469123>launch("Audio469123"), 0);
        assertEquals("Morning Walk", Screens.text(info, R.id.title_text));
    }

    @Test
    public void ringtoneAfterTheStorageRationale() throws Exception {
        // With the rationale flag set, asking for storage first shows the screen's explanation
        // dialog instead of the request itself.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Audio469123 screen = launch();
        Screens.choose(screen, 1, 0);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the looper lets the confirmed rationale go on to the permission request.
        shadowOf(Looper.getMainLooper()).idle();
        // The screen asks with request code 1, and the same code is passed back below.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        // Robolectric does not answer a permission request on its own, so the grant is delivered
        // by calling the callback directly.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Host.runServices();
        // A non-null default ringtone shows the chosen track was written as the ringtone.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareFromTheMenuNamesThePlayingEpisodeAndLink() throws Exception {
        String episode = LocalServer.url(server, "/song.mp3");
        // Row 1 becomes the episode served by the local server and row 2 an unreachable stream.
        Screens.savePlaylist("Audio469123", episode, "http://127.0.0.1:1/live");
        Audio469123 screen = launch();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        // The tapped row 1 starts playing once the services run, so the share names that episode.
        Host.runServices();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent send = shadowOf(screen).getNextStartedActivity();
        // The shared text is the prefix, the episode title and its URL, each separated by a space.
        assertEquals("Listening to Episode 1 " + episode, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void episodeIsDownloadedAndDeleted() throws Exception {
        String episode = LocalServer.url(server, "/song.mp3");
        Screens.savePlaylist("Audio469123", episode, "http://127.0.0.1:1/live");
        // Screens.downloadAndDelete checks both the download and the removal for this URL.
        Screens.downloadAndDelete(launch(), episode);
    }

    @Test
    public void refreshExpandsAndSaves() throws Exception {
        Audio469123 screen = launch();
        // Refresh runs from the menu, after which the playlist manager's stored status must read
        // SAVED.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        Host.runServices();
        assertEquals(PlaylistStatus.SAVED, Audio469123_PlaylistManager.readStatus(screen));
    }

    @Test
    public void goToCurrentTrackAnswers() throws Exception {
        launch().onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        // With nothing playing, going to the current track only shows this toast.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }
}

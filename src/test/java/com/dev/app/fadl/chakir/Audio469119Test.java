package com.dev.app.fadl.chakir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** What the first screen does, from the app's start against the real services. */
@RunWith(RobolectricTestRunner.class)
public class Audio469119Test extends ScreenTest {
    /**
     * Saving the playlist before launching makes the screen open with these tracks instead of the
     * shipped ones; the refresh test sees 3 rows from it against 4 shipped.
     */
    private ActivityController<Audio469119> launchWithRemoteTracks(String episode, String stream) throws Exception {
        Screens.savePlaylist("Audio469119", episode, stream);
        return Host.launch("Audio469119");
    }

    @Test
    public void listShowsTheShippedTracks() throws Exception {
        // launch(null) opens the launcher screen, which the cast here expects to be Audio469119.
        Audio469119 screen = Host.<Audio469119>launch(null).get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Evening Tide", ((PlaylistAdapter) list.getAdapter()).getItem(1).title);
        assertEquals("Morning Sessions", screen.getTitle().toString());
        assertTrue(new File(app.getFilesDir(), "Audio469119_playlist.json").exists());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void controlsDriveThePlayerAndFollowIt() throws Exception {
        Audio469119 screen = Host.<Audio469119>launch(null).get();
        // A click only queues work for the service, so runServices must run before the player
        // state is checked.
        screen.findViewById(R.id.play).performClick();
        Host.runServices();
        assertTrue(Host.audioService.isPlaying());
        assertEquals("Morning Walk", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        Host.runServices();
        assertTrue(Host.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // Advancing the main looper by 600 ms lets the time blink while the player is paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("paused time blinks", View.INVISIBLE, time.getVisibility());

        screen.findViewById(R.id.next).performClick();
        Host.runServices();
        assertEquals("Evening Tide", Host.audioService.getTrackTitle());
        // Moving to the next track makes the time visible again, even though it blinked while
        // paused.
        assertEquals(View.VISIBLE, time.getVisibility());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        Host.runServices();
        assertTrue(Host.audioService.isStopped());
        // After stop the time reads "0:00", the text TimeFormatter gives for 0 ms.
        assertEquals("0:00", ((TextView) time).getText().toString());
    }

    @Test
    public void shuffleAndRepeatChangeAndPersist() throws Exception {
        Audio469119 screen = Host.<Audio469119>launch(null).get();
        screen.findViewById(R.id.indicator_repeat).performClick();
        // Each indicator click answers with a toast naming the new mode.
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

        // A second launch followed by play shows that both modes were kept and handed to the
        // service.
        Audio469119 again = Host.<Audio469119>launch(null).get();
        again.findViewById(R.id.play).performClick();
        Host.runServices();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Host.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Host.audioService.getRepeatMode());
    }

    @Test
    public void infoDialogShowsTheTagsOfAnAssetTrack() throws Exception {
        // The shadow retriever looks metadata up by data source. The asset's file descriptor is
        // therefore mapped to "asset@" plus its offset, and the tags are registered under that
        // same key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource asset = DataSource.toDataSource("asset@" + app.getAssets().openFd("morning_walk.mp3").getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Fadl Chakir");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        ActivityController<Audio469119> controller = Host.launch(null);
        // Choice 6 on row 0 ends with the info dialog, whose artist and year come from the
        // registered tags.
        Screens.choose(controller.get(), 6, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Fadl Chakir", Screens.text(dialog, R.id.artist_text));
        assertEquals("2019", Screens.text(dialog, R.id.year_text));
        assertNull("the progress dialog is gone", shadowOf(controller.get()).getDialogById(3));

        // Recreating the activity, as a rotation does, must bring the dialog back with the same
        // tags.
        controller.recreate();
        Host.runServices();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue("a rotation keeps the info dialog", restored.isShowing());
        assertEquals("Fadl Chakir", Screens.text(restored, R.id.artist_text));
    }

    @Test
    public void infoDialogShowsTheStatusPageOfALiveStream() throws Exception {
        // Choice 6 on row 2 fetches the local page saved as the stream, and the dialog's status
        // text is built from the spans parsed out of it.
        Audio469119 screen = launchWithRemoteTracks("http://127.0.0.1:1/e.mp3", LocalServer.url(server, "/status.html")).get();
        Screens.choose(screen, 6, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(Screens.text(dialog, R.id.title_text).endsWith("Morning Show"));
        String status = Screens.text(dialog, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Stream is online"));
        // 12 and 40 are the current and unique listener counts read from the page, and the bitrate
        // keeps its kbps unit.
        assertTrue(status, status.contains("Listeners: 12 (40 unique)") && status.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void statusPageWithoutAListedSpanStillShows() throws Exception {
        // A page lacking one of the spans still gives a dialog, because StreamInfo keeps 0 for any
        // count it cannot read.
        Audio469119 screen = launchWithRemoteTracks("http://127.0.0.1:1/e.mp3", LocalServer.url(server, "/partial.html")).get();
        Screens.choose(screen, 6, 2);
        String status = Screens.text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text);
        assertTrue(status, status.contains("Listeners: 12 (40 unique)"));
    }

    @Test
    public void unreachableStatusPageGivesItsToast() throws Exception {
        // The status URL points at port 1, where the fetch fails; the screen then shows its toast
        // and keeps that URL in lastFailedUrl.
        Audio469119 screen = launchWithRemoteTracks("http://127.0.0.1:1/e.mp3", "http://127.0.0.1:1/status.html").get();
        Screens.choose(screen, 6, 2);
        assertEquals("The station live", ShadowToast.getTextOfLatestToast());
        assertEquals("http://127.0.0.1:1/status.html", screen.lastFailedUrl);
    }

    @Test
    public void ringtoneFlowAsksForPermissionsThenSetsTheSound() throws Exception {
        Audio469119 screen = Host.<Audio469119>launch(null).get();
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // With the write-settings op set to errored the app lacks that permission, so the choice
        // first shows a dialog asking for it.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Screens.choose(screen, 3, 0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button starts the system screen for managing write settings, and that start
        // expects a result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());

        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Returning from that screen with the op now allowed moves on to the storage permission
        // request.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        // Granting storage through request code 3 lets the copy run; once runServices has run the
        // service, the alarm default holds the new sound.
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Host.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareSendsTheTrack() throws Exception {
        Audio469119 screen = launchWithRemoteTracks(LocalServer.url(server, "/song.mp3"), "http://127.0.0.1:1/live").get();
        Screens.choose(screen, 4, 1);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is "Listening to" followed by the track title and, for a remote episode,
        // its URL.
        assertEquals("Listening to Episode 1 " + LocalServer.url(server, "/song.mp3"), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadAndDeleteGoThroughTheCache() throws Exception {
        String episode = LocalServer.url(server, "/song.mp3");
        Screens.downloadAndDelete(launchWithRemoteTracks(episode, "http://127.0.0.1:1/live").get(), episode);
    }

    @Test
    public void refreshExpandsAndSavesThroughTheManager() throws Exception {
        Audio469119 screen = launchWithRemoteTracks("http://127.0.0.1:1/e.mp3", "http://127.0.0.1:1/live").get();
        // The saved playlist has 3 rows before the refresh.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        Host.runServices();
        // The manager status and the list are checked only after runServices has finished the
        // refresh work.
        assertEquals(PlaylistStatus.SAVED, Audio469119_PlaylistManager.getStatus(screen));
        RecyclerView.Adapter list = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        assertEquals("rebuilt from the shipped tracks", 4, list.getItemCount());
        assertEquals("Evening Tide", ((PlaylistAdapter) list).getItem(1).title);
    }

    @Test
    public void goToCurrentTrackAnswers() throws Exception {
        Audio469119 screen = Host.<Audio469119>launch(null).get();
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track)));
        // With nothing played yet, the menu item is still handled and answers with a toast.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }
}

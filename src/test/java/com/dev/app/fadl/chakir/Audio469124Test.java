/*
 * Robolectric tests of the Audio469124 screen, driven mostly through the row menu groups named in
 * PlaylistAdapter and checked against Host.audioService and Host.cacheService. A playlist saved
 * before launch puts the local server's episode on row 1 and a stream on row 2; tests that don't
 * save one use the screen's default four rows. Tags shown in the info dialog come from
 * ShadowMediaMetadataRetriever entries registered before the launch. The alarm-sound path is
 * driven by switching the AppOps write-settings mode before and after the settings screen.
 * Rotation is simulated with recreate, and the services run before the dialog is read again.
 */
package com.dev.app.fadl.chakir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** What the screen Audio469124 does, through its own code from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class Audio469124Test extends ScreenTest {
    /**
     * Returns only the activity, for tests that need no controller to recreate it.
     */
    private static Audio469124 launch() throws Exception {
        return Host.<Audio469124>launch("Audio469124").get();
    }

    @Test
    public void opensWithItsPlaylist() throws Exception {
        Audio469124 screen = launch();
        assertEquals("Weekly Podcast", screen.getTitle().toString());
        // Four rows is the default playlist's length when nothing was saved first.
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void rowMenuPlaysPausesRewindsAndStopsATrack() throws Exception {
        Audio469124 screen = launch();
        // Row 1 of the default playlist is Evening Tide, and the play group starts it with no
        // services run in between.
        Screens.choose(screen, PlaylistAdapter.GROUP_PLAY, 1);
        assertTrue(Host.audioService.isPlaying());
        assertEquals("Evening Tide", Host.audioService.getTrackTitle());
        // Seeking the service directly to 20000 ms gives the rewind a mark: after play-from-start
        // any position below it shows the track went back.
        Host.audioService.seekTo(20000);
        Screens.choose(screen, PlaylistAdapter.GROUP_PAUSE, 1);
        assertTrue(Host.audioService.isPaused());
        Screens.choose(screen, PlaylistAdapter.GROUP_PLAY_FROM_START, 1);
        assertTrue(Host.audioService.getPosition() < 20000);
        Screens.choose(screen, PlaylistAdapter.GROUP_STOP, 1);
        assertTrue(Host.audioService.isStopped());
        // Once the track is stopped, the screen must offer its play button again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void rowMenuCancelsAQueuedDownloadThenDownloadsAndPlaysTheEpisode() throws Exception {
        String episode = LocalServer.url(server, "/song.mp3");
        Screens.savePlaylist("Audio469124", episode, "http://127.0.0.1:1/live");
        Audio469124 screen = launch();
        // The download is only selected, and the cancel after it is chosen; the asserts show the
        // cancel won, with state CANCELLED and no file on disk.
        Screens.select(screen, PlaylistAdapter.GROUP_DOWNLOAD, 1);
        Screens.choose(screen, PlaylistAdapter.GROUP_CANCEL_DOWNLOAD, 1);
        // Both download attempts for this URL use the same cache path.
        File file = new File(Host.cacheService.getCachePath(episode));
        assertEquals(CacheItem.CacheState.CANCELLED, Host.cacheService.getCacheItem(episode).state);
        assertFalse(file.exists());
        Screens.choose(screen, PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY, 1);
        // A complete download leaves a file of exactly the served song's byte count.
        assertEquals(LocalServer.SONG.length, file.length());
        assertTrue(Host.audioService.isPlaying());
        assertEquals("Episode 1", Host.audioService.getTrackTitle());
    }

    @Test
    public void assetInfoShowsItsTagsAndSurvivesRotation() throws Exception {
        // Robolectric keys a source opened by file descriptor through this transform, so mapping
        // it to asset@ plus the offset makes the key built below from the asset's start offset
        // match what the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource asset = DataSource.toDataSource("asset@" + app.getAssets().openFd("evening_tide.mp3").getStartOffset());
        // The dialog title must equal this registered tag, and the (live) suffix shows it came
        // from the metadata rather than the playlist.
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Evening Tide (live)");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Steps");
        // The controller is kept so the same screen can be recreated later.
        ActivityController<Audio469124> controller = Host.launch("Audio469124");
        Screens.choose(controller.get(), 6, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Evening Tide (live)", Screens.text(dialog, R.id.title_text));
        assertEquals("First Steps", Screens.text(dialog, R.id.album_text));
        // After recreate and a services run, the rebuilt screen's dialog must still carry the
        // album tag.
        controller.recreate();
        Host.runServices();
        assertEquals("First Steps", Screens.text(ShadowDialog.getLatestDialog(), R.id.album_text));
    }

    @Test
    public void statusPageOfALiveStreamIsShown() throws Exception {
        Screens.savePlaylist("Audio469124", "http://127.0.0.1:1/e.mp3", LocalServer.url(server, "/status.html"));
        Screens.choose(launch(), 6, 2);
        // The listener line comes from the status page served locally.
        assertTrue(Screens.text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text).contains("Listeners: 12 (40 unique)"));
    }

    @Test
    public void unreachableStatusPageIsRememberedAsFailed() throws Exception {
        // Port 1 on loopback is never answered, so the status fetch fails.
        Screens.savePlaylist("Audio469124", "http://127.0.0.1:1/e.mp3", "http://127.0.0.1:1/status.html");
        Audio469124 screen = launch();
        Screens.choose(screen, 6, 2);
        assertEquals("http://127.0.0.1:1/status.html", screen.lastFailedUrl);
        // The dialog still opens and shows the row's title after the failed fetch.
        assertEquals("Live Radio", Screens.text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void alarmSoundAfterTheWriteSettingsScreen() throws Exception {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings access is set to errored while storage is granted, so the settings step
        // is the only one left before the sound can be set.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio469124 screen = launch();
        Screens.choose(screen, 3, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the confirmed dialog start the settings screen for a result.
        shadowOf(Looper.getMainLooper()).idle();
        // The started intent is captured so the result below can be matched to it.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Access is allowed before the result returns, as if it had been switched on in settings.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // receiveResult hands the screen the result for the activity it started with this intent.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        Host.runServices();
        // A non-null default alarm URI shows the track became the alarm sound.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareWithNothingPlayingNamesTheListsTrack() throws Exception {
        Audio469124 screen = launch();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // With nothing playing, the text names row 0's track and carries no link.
        assertEquals("Listening to Morning Walk", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void episodeIsDownloadedAndDeleted() throws Exception {
        String episode = LocalServer.url(server, "/song.mp3");
        Screens.savePlaylist("Audio469124", episode, "http://127.0.0.1:1/live");
        // Screens.downloadAndDelete checks both steps for the saved episode URL.
        Screens.downloadAndDelete(launch(), episode);
    }

    @Test
    public void refreshExpandsAndSaves() throws Exception {
        Audio469124 screen = launch();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        Host.runServices();
        // Audio469124_PlaylistManager reads the status through getStatus, and after refresh it
        // must be SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio469124_PlaylistManager.getStatus(screen));
    }

    @Test
    public void goToCurrentTrackAnswers() throws Exception {
        launch().onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        // The toast is the only answer when no track is playing.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }
}

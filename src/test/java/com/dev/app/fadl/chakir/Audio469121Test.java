/*
 * Drives the Audio469121 screen the same way as the first screen's tests. The screen is launched
 * by name through Host and acted on by clicks, menu items and Screens.choose. Host.runServices
 * runs before any player or service result is checked. Its shipped playlist has four tracks ending
 * with Live Radio, and a saved playlist replaces it where remote tracks are needed.
 */
package com.dev.app.fadl.chakir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the screen Audio469121 does, through its own code from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class Audio469121Test extends ScreenTest {
    /**
     * The screen is launched by name, since launch(null) opens the launcher screen instead.
     */
    private static Audio469121 launch() throws Exception {
        return Host.<Audio469121>launch("Audio469121").get();
    }

    @Test
    public void opensWithItsPlaylistAndControls() throws Exception {
        Audio469121 screen = launch();
        assertEquals("Harbour Sounds", screen.getTitle().toString());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Live Radio", ((PlaylistAdapter) list.getAdapter()).getItem(3).title);
        assertEquals("No track", Screens.text(screen, R.id.track_title));
    }

    @Test
    public void rowTapPlaysThenPauseBlinksAndPrevGoesBack() throws Exception {
        Audio469121 screen = launch();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Tapping the second row plays it directly, with no press of the play button.
        list.getChildAt(1).performClick();
        Host.runServices();
        assertEquals("Evening Tide", Host.audioService.getTrackTitle());
        assertEquals("Evening Tide", Screens.text(screen, R.id.track_title));

        screen.findViewById(R.id.pause).performClick();
        Host.runServices();
        assertTrue(Host.audioService.isPaused());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // As on the first screen, the paused time blinks to invisible after 600 ms on the main
        // looper.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        // Prev from Evening Tide goes back to Morning Walk and resumes playing, even though the
        // player was paused.
        screen.findViewById(R.id.prev).performClick();
        Host.runServices();
        assertEquals("Morning Walk", Host.audioService.getTrackTitle());
        assertTrue(Host.audioService.isPlaying());
    }

    @Test
    public void repeatAndShuffleFromTheMenuAreKept() throws Exception {
        Audio469121 screen = launch();
        // Here repeat and shuffle come from menu items rather than the indicators, and the second
        // launch shows that both were kept.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        Audio469121 again = launch();
        again.findViewById(R.id.play).performClick();
        Host.runServices();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Host.audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Host.audioService.getShuffleMode());
    }

    @Test
    public void infoOfAnAssetShowsItsTitleAndDescriptionAndSurvivesRotation() throws Exception {
        ActivityController<Audio469121> controller = Host.launch("Audio469121");
        Screens.choose(controller.get(), 6, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Morning Walk", Screens.text(dialog, R.id.title_text));
        assertEquals("A slow piano piece for the start of the day", Screens.text(dialog, R.id.description_text));
        // For an asset track the status view is hidden entirely.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());

        // Recreation must restore the dialog with the same title.
        controller.recreate();
        Host.runServices();
        assertEquals("Morning Walk", Screens.text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void infoOfALiveStreamShowsItsStatusPage() throws Exception {
        // The saved stream's URL is the local status page, so the dialog shows the parsed status,
        // including the peak listener count.
        Screens.savePlaylist("Audio469121", "http://127.0.0.1:1/e.mp3", LocalServer.url(server, "/status.html"));
        Screens.choose(launch(), 6, 2);
        String status = Screens.text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text);
        assertTrue(status, status.contains("Stream is online") && status.contains("Peak listeners: 30"));
    }

    @Test
    public void notificationSoundIsSetWhenThePermissionsAreHeld() throws Exception {
        // With storage already granted, choice 2 on row 1 sets the notification default directly.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Screens.choose(launch(), 2, 1);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void liveStreamIsRefusedAsRingtone() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 3 is Live Radio, and the choice ends in the live-stream toast instead of setting a
        // sound.
        Screens.choose(launch(), 1, 3);
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOfAnAssetTrackNamesIt() throws Exception {
        Audio469121 screen = launch();
        Screens.choose(screen, 4, 0);
        Intent send = shadowOf(screen).getNextStartedActivity();
        // For an asset track the text is just the title, with no URL.
        assertEquals("Listening to Morning Walk", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void episodeIsDownloadedAndDeleted() throws Exception {
        String episode = LocalServer.url(server, "/song.mp3");
        // The episode URL is served by the local server.
        Screens.savePlaylist("Audio469121", episode, "http://127.0.0.1:1/live");
        Screens.downloadAndDelete(launch(), episode);
    }

    @Test
    public void refreshExpandsAndSaves() throws Exception {
        Screens.savePlaylist("Audio469121", "http://127.0.0.1:1/e.mp3", "http://127.0.0.1:1/live");
        Audio469121 screen = launch();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        Host.runServices();
        assertEquals(PlaylistStatus.SAVED, Audio469121_PlaylistManager.getStatus(screen));
        // Refresh brings back the four shipped rows in place of the saved playlist.
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void goToCurrentTrackAnswers() throws Exception {
        launch().onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        // The answer is a toast even though no track has played.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }
}

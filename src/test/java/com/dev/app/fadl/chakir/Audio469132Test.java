/*
 * Robolectric tests of the Audio469132 screen, driven by row taps, the prev button, the options
 * menu and row choices, and checked against Host.audioService, the views, dialogs and started
 * intents. A saved playlist replaces rows 1 and 2 with the local episode and a stream, and the
 * services run before the state an action leads to is read. The repeat test shows a setting chosen
 * on one screen reaching the service from another.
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
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the screen Audio469132 does, through its own code from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class Audio469132Test extends ScreenTest {
    /**
     * Returns the built activity for tests that never recreate it.
     */
    private static Audio469132 launch() throws Exception {
        return Host.<Audio469132>launch("Audio469132").get();
    }

    @Test
    public void opensWithItsPlaylist() throws Exception {
        Audio469132 screen = launch();
        assertEquals("Favourites", screen.getTitle().toString());
        // Four rows is the default playlist's length.
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void playPrevAndStopFollowTheService() throws Exception {
        Audio469132 screen = launch();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        // The tapped row 1 plays once the services run, so prev has an earlier track to go to.
        Host.runServices();
        screen.findViewById(R.id.prev).performClick();
        Host.runServices();
        // Prev from row 1 lands on row 0, whose title the view must show.
        assertEquals("Morning Walk", Screens.text(screen, R.id.track_title));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        Host.runServices();
        assertTrue(Host.audioService.isStopped());
        // After stop the screen offers its play button again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void repeatFromTheMenuIsKept() throws Exception {
        launch().onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        // Repeat was chosen on an earlier screen, so this fresh one can only hand ONE_TRACK to the
        // service if the choice was kept.
        launch().findViewById(R.id.play).performClick();
        Host.runServices();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Host.audioService.getRepeatMode());
    }

    @Test
    public void infoOfAnAssetShowsItsTitleAndDescriptionAndSurvivesRotation() throws Exception {
        ActivityController<Audio469132> controller = Host.launch("Audio469132");
        Screens.choose(controller.get(), 6, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Evening Tide", Screens.text(dialog, R.id.title_text));
        // An asset row has no status text, so that view stays hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        controller.recreate();
        Host.runServices();
        // After recreate and a services run, the rebuilt dialog shows the asset's description.
        assertEquals("Guitar and waves, recorded at the harbour", Screens.text(ShadowDialog.getLatestDialog(), R.id.description_text));
    }

    @Test
    public void statusPageOfALiveStreamIsShown() throws Exception {
        Screens.savePlaylist("Audio469132", "http://127.0.0.1:1/e.mp3", LocalServer.url(server, "/status.html"));
        Screens.choose(launch(), 6, 2);
        // The status line comes from the page served locally.
        assertTrue(Screens.text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text).contains("Stream is online"));
    }

    @Test
    public void unreachableStatusPageIsRememberedAsFailed() throws Exception {
        Screens.savePlaylist("Audio469132", "http://127.0.0.1:1/e.mp3", "http://127.0.0.1:1/status.html");
        Audio469132 screen = launch();
        Screens.choose(screen, 6, 2);
        // Port 1 on loopback never answers, so the fetch fails and its URL is kept.
        assertEquals("http://127.0.0.1:1/status.html", screen.lastFailedUrl);
    }

    @Test
    public void notificationSoundIsSet() throws Exception {
        // Storage is granted up front, so the notification sound is set with no dialog in between.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Screens.choose(launch(), 2, 0);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void shareOfAnEpisodeCarriesItsLink() throws Exception {
        String episode = LocalServer.url(server, "/song.mp3");
        Screens.savePlaylist("Audio469132", episode, "http://127.0.0.1:1/live");
        Audio469132 screen = launch();
        Screens.choose(screen, 4, 1);
        // The shared text is the prefix, the episode title and its URL.
        assertEquals("Listening to Episode 1 " + episode,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void episodeIsDownloadedAndDeleted() throws Exception {
        String episode = LocalServer.url(server, "/song.mp3");
        Screens.savePlaylist("Audio469132", episode, "http://127.0.0.1:1/live");
        // Screens.downloadAndDelete checks both steps for the saved episode URL.
        Screens.downloadAndDelete(launch(), episode);
    }

    @Test
    public void refreshExpandsAndSaves() throws Exception {
        Audio469132 screen = launch();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        Host.runServices();
        // After refresh the manager's stored status must read SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio469132_PlaylistManager.readStatus(screen));
    }

    @Test
    public void goToCurrentTrackAnswers() throws Exception {
        launch().onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        // With nothing playing, going to the current track only shows this toast.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }
}

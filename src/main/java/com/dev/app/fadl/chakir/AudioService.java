/*
 * Plays one playlist at a time through a single MediaPlayer, which is recreated for each track and
 * prepared asynchronously. It reports state, track, position, title text and errors as local
 * broadcasts. Commands arrive as start intents in onStartCommand, while bound screens use the
 * LocalBinder to set the playlist and to query state. A PLAY that names a playlist which is not
 * loaded stores the request, fires the load PendingIntent, and plays once a manager reports that
 * playlist through onPlaylistLoaded, which hops to the main thread.
 */
package com.dev.app.fadl.chakir;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: assets from the playlist's folder, files,
 * downloaded copies from the shared audio cache and remote URLs. Screens bind to it, hand it their
 * playlist and start it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; it answers with
 * local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The state is Stopped until play, Preparing until onPrepared, then Playing or Paused; both
     * stop and error return it to Stopped.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.dev.app.fadl.chakir.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String CHANNEL_ID = "audio";

    /** The running service, reached by the playlist managers' hooks. */
    private static volatile AudioService instance;

    /** The track a PLAY without TRACK_INDEX starts with. */
    public int startIndex;
    /**
     * autoPlay, pendingPlaylistId and pendingIndex together hold a PLAY that is waiting for its
     * playlist. A pendingIndex of -1 means start at startIndex.
     */
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * Every change goes through setState, so each one is broadcast.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /**
     * This is 0 until the first notification. After that the same id is reused, so startForeground
     * updates one notification instead of adding more.
     */
    private int notificationId;
    /**
     * Uses the main looper, so position ticks and playlist arrivals run on the main thread, the
     * same thread as onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;

    /**
     * Broadcasts the position every 1000 ms while Playing. It stops rescheduling itself once the
     * state leaves Playing, and release removes any pending run.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
                handler.postDelayed(this, 1000);
            }
        }
    };

    /** A manager loaded a playlist: the one a waiting PLAY asked for is taken and played. */
    static void onPlaylistLoaded(final Playlist playlist) {
        // The volatile field is read once. With no running service or a null playlist, nothing
        // happens.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistArrived(playlist);
                }
            });
        }
    }

    /**
     * Expanded playlists are treated like loaded ones, so they too can satisfy a waiting PLAY.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    private void playlistArrived(Playlist arrived) {
        // Only the playlist whose id matches the waiting request is taken. Other arrivals, and any
        // arrival after setAutoPlay(false), are ignored and leave the current playlist in place.
        if (autoPlay && arrived.id != null && arrived.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            autoPlay = false;
            playlist = arrived;
            // For example, a PLAY with TRACK_INDEX 3 for an unloaded playlist plays index 3 when
            // it arrives. Without TRACK_INDEX, pendingIndex is -1 and startIndex is used.
            play(pendingIndex >= 0 ? pendingIndex : startIndex);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so loader hooks stop posting to this service before its player is
        // released.
        instance = null;
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives no action, and nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A playlist id that differs from the loaded one, or any id while none is loaded,
            // defers playback. A matching id, or no id at all, acts on the current playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Started without its playlist (from a notification): the manager loads it first
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                autoPlay = true;
                PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                // Without a load intent nothing is sent, but the request still waits for a
                // matching onPlaylistLoaded.
                if (load != null) {
                    try {
                        load.send();
                    } catch (PendingIntent.CanceledException e) {
                        error(e.toString());
                    }
                }
            } else if (index >= 0) {
                play(index);
            } else if (state == PlaybackState.Paused) {
                resume();
            } else if (state == PlaybackState.Stopped && playlist != null) {
                play(startIndex);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // advance and previous move the playlist's current index themselves, and skip then
            // plays whatever index they left.
            skip(playlist != null ? playlist.advance(Playlist.AdvanceReason.MANUAL) : null);
        } else if (ACTION_PREVIOUS.equals(action)) {
            skip(playlist != null ? playlist.previous() : null);
        }
        // Not sticky: a killed service is not restarted without a new command.
        return START_NOT_STICKY;
    }

    private void skip(AudioItem item) {
        // A null item means there is no track to move to, or no playlist, and playback is left as
        // it is.
        if (item != null) {
            play(playlist.getCurrentIndex());
        }
    }

    private void play(int index) {
        // A missing playlist or an invalid index is ignored quietly, with no error broadcast.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The index is committed before the source is opened, so a failed open still leaves the
        // playlist on the new track.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getCurrentItem();
        // At most one player exists: the old one and its position ticks are released before the
        // next one is built.
        release();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.source == AudioItem.Source.ASSET) {
                // Asset uris are relative to the playlist folder: folder "sura" and uri "1.mp3"
                // open "sura/1.mp3", and an empty folder opens the uri as it is.
                String path = playlist.folder != null && !playlist.folder.isEmpty() ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // Every non-asset track, file or remote, first checks the shared audio_cache.dat
                // map. A key marked cached whose file still exists plays from that path; otherwise
                // the uri itself goes to MediaPlayer.
                AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
                boolean cached = cache != null && cache.isCached(item.uri) && new File(cache.getPath(item.uri)).exists();
                player.setDataSource(cached ? cache.getPath(item.uri) : item.uri);
            }
        } catch (IOException | RuntimeException e) {
            release();
            error(e.getMessage() != null ? e.getMessage() : e.toString());
            return;
        }
        nowPlayingText = item.title != null ? item.title : "";
        // Listeners hear Preparing, then the track index, then the text, all before prepareAsync,
        // so they are told before onPrepared can fire.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The notification and the position loop start only once the player is really playing.
        mp.start();
        setState(PlaybackState.Playing);
        showNotification();
        handler.post(positionUpdater);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Playlist.advance with TRACK_ENDED decides whether playback moves on and to which index.
        // A null result ends playback through stop.
        AudioItem next = playlist != null ? playlist.advance(Playlist.AdvanceReason.TRACK_ENDED) : null;
        if (next != null) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        release();
        error("MediaPlayer error " + what + "/" + extra);
        return true;
    }

    private void resume() {
        if (player != null && state == PlaybackState.Paused) {
            // The position loop is posted again because it stopped rescheduling itself when the
            // player paused.
            player.start();
            setState(PlaybackState.Playing);
            showNotification();
            handler.post(positionUpdater);
        }
    }

    private void pause() {
        if (player != null && state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            // The notification is rebuilt, so its toggle becomes PLAY and it is no longer ongoing.
            showNotification();
        }
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
        // true also removes the notification.
        stopForeground(true);
    }

    private void release() {
        // The tick is removed first, so it never reads a released player.
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void error(String message) {
        // An error leaves the service Stopped and out of the foreground, but the playlist and its
        // current index stay set.
        setState(PlaybackState.Stopped);
        stopForeground(true);
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    private void broadcast(Intent intent) {
        // Every broadcast gets CATEGORY_DEFAULT, so a receiver's filter must list that category to
        // match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    private void showNotification() {
        // Channels exist only from Android O on. Creating one again with the same id is allowed,
        // so it happens on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        boolean playing = state == PlaybackState.Playing;
        // The toggle sends PAUSE while playing and PLAY otherwise. A PLAY with no index and no
        // playlist id resumes a paused player.
        Intent toggle = new Intent(playing ? ACTION_PAUSE : ACTION_PLAY, null, this, AudioService.class);
        Intent stop = new Intent(ACTION_STOP, null, this, AudioService.class);
        // Each action gets a fresh request code, so its PendingIntent is never merged with earlier
        // ones.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(nowPlayingText)
                .setOngoing(playing)
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play, "",
                        PendingIntent.getService(this, NotificationIds.next(), toggle, PendingIntent.FLAG_IMMUTABLE))
                .addAction(android.R.drawable.ic_delete, "",
                        PendingIntent.getService(this, NotificationIds.next(), stop, PendingIntent.FLAG_IMMUTABLE));
        if (notificationId == 0) {
            notificationId = NotificationIds.next();
        }
        startForeground(notificationId, builder.build());
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** False cancels a PLAY that still waits for its playlist to be loaded. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        // Preparing does not count as prepared, so position and duration are not read from a
        // player that is still preparing.
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean hasTrack() {
        // getCurrentItem can still return the last track after stop, and the state check hides it.
        return state != PlaybackState.Stopped && getCurrentItem() != null;
    }

    /** Whether the current track is a live stream. */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return item != null && item.source.isLive();
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getTrackTitle() {
        AudioItem item = getCurrentItem();
        return item != null && item.title != null ? item.title : "";
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Milliseconds into the track, or -1 when nothing is prepared. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Length of the track in milliseconds, or -1 when unknown (nothing prepared, or a live stream). */
    public int getDuration() {
        return isPrepared() && !isStreaming() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            // The broadcast carries the requested position at once, without waiting for the seek
            // to finish.
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist the defaults are repeat OFF and shuffle SEQUENTIAL, and setRepeatMode
        // does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}

package com.galrivio.aldowaysri;

import android.app.Notification;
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
import java.lang.ref.WeakReference;

/**
 * Plays the current track of its playlist with a MediaPlayer: an asset, a file on the device, or
 * a remote file as a stream. Screens bind it for its state and start it with the PLAY, PAUSE,
 * STOP, NEXT, PREVIOUS and START actions; it tells them what happens through local broadcasts.
 * While a track plays it shows a notification that opens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    static final String ACTION_PLAY = "com.galrivio.aldowaysri.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.galrivio.aldowaysri.audio.action.PAUSE";
    static final String ACTION_STOP = "com.galrivio.aldowaysri.audio.action.STOP";
    static final String ACTION_NEXT = "com.galrivio.aldowaysri.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.galrivio.aldowaysri.audio.action.PREVIOUS";
    static final String ACTION_START = "com.galrivio.aldowaysri.audio.action.START";

    static final String BROADCAST_STATE_CHANGED = "com.galrivio.aldowaysri.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.galrivio.aldowaysri.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.galrivio.aldowaysri.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.galrivio.aldowaysri.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.galrivio.aldowaysri.broadcast.ERROR";

    static final String EXTRA_STATE = "com.galrivio.aldowaysri.extra.STATE";
    static final String EXTRA_PLAYER_TYPE = "com.galrivio.aldowaysri.extra.PLAYER_TYPE";
    static final String EXTRA_CURRENT_ITEM = "com.galrivio.aldowaysri.extra.CURRENT_ITEM";
    static final String EXTRA_SEEK_POSITION = "com.galrivio.aldowaysri.extra.SEEK_POSITION";
    static final String EXTRA_FILE = "com.galrivio.aldowaysri.extra.FILE";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.galrivio.aldowaysri.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_TRACK_INDEX = "com.galrivio.aldowaysri.extra.TRACK_INDEX";
    static final String EXTRA_ERROR_MESSAGE = "com.galrivio.aldowaysri.extra.ERROR_MESSAGE";
    static final String EXTRA_SEEK_TO = "com.galrivio.aldowaysri.extra.SEEK_TO";
    static final String EXTRA_PLAYLIST_ID = "com.galrivio.aldowaysri.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.galrivio.aldowaysri.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_TITLE = "com.galrivio.aldowaysri.extra.TITLE";

    /** The cache file that the screens make the download cache's current file. */
    static final String SHARED_CACHE_FILE = "audio_cache.dat";
    private static final String NOTIFICATION_CHANNEL = "audio";
    private static final int NOTIFICATION_ID = 1;

    /** The running instance, for the playlist managers' callbacks. */
    private static WeakReference<AudioService> running = new WeakReference<>(null);

    /** The kind of screen that plays: 0 the audio player, 2 the podcast screens. */
    public int playerType;
    /** Where, in milliseconds, a track that PLAY starts afresh begins. */
    public int startPosition;
    /** The index of the current track in the playlist; -1 when none. */
    public int trackIndex = -1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    private boolean streaming;
    private boolean autoResume = true;
    private boolean autoPlay = true;
    private boolean cacheEnabled;
    private int pendingSeek;
    private String tickerText;
    /** A PLAY for another playlist, waiting for its manager to load that playlist. */
    private Intent pendingPlay;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlayerState.Playing) {
                broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition())
                        .putExtra(EXTRA_FILE, currentItem.uri));
                handler.postDelayed(this, 1000L);
            }
        }
    };

    /** A playlist manager loaded a playlist: a PLAY waiting for it goes ahead. */
    public static void onPlaylistLoaded(Playlist loaded) {
        takePendingPlay(loaded, true);
    }

    /**
     * A playlist manager expanded a playlist: the service takes it in place of the one with its id,
     * and a PLAY waiting for it, which named a track of the old list, is dropped.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        takePendingPlay(expanded, false);
    }

    /**
     * On the main thread, ends a PLAY that waits for the playlist, playing it or dropping it. An
     * expanded playlist also replaces the service's own copy of it.
     */
    private static void takePendingPlay(final Playlist playlist, final boolean play) {
        final AudioService service = running.get();
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent pending = service.pendingPlay;
                    if (pending != null && playlist.id != null && playlist.id.equals(pending.getStringExtra(EXTRA_PLAYLIST_ID))) {
                        service.pendingPlay = null;
                        if (play) {
                            service.setPlaylist(playlist);
                            service.play(pending);
                        }
                    }
                    if (!play && playlist.isSamePlaylist(service.playlist)) {
                        service.setPlaylist(playlist);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        running = new WeakReference<>(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            skipTo(playlist != null ? playlist.next(Playlist.AdvanceMode.MANUAL) : -1);
        } else if (ACTION_PREVIOUS.equals(action)) {
            skipTo(playlist != null ? playlist.previous() : -1);
        } else if (ACTION_START.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        running.clear();
        super.onDestroy();
    }

    private void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        tickerText = intent.getStringExtra(EXTRA_TITLE);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                pendingPlay = intent;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlay = null;
                    broadcastError(getString(R.string.error_no_playlist));
                }
            }
            return;
        }
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        boolean resume = autoResume;
        autoResume = true;
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
        } else if (resume && state != PlayerState.Stopped && item.isSameItem(currentItem)) {
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            if (state == PlayerState.Paused) {
                startPlayer();
            }
        } else {
            start(index, seekTo >= 0 ? seekTo : startPosition);
        }
    }

    private void skipTo(int index) {
        if (index != -1) {
            start(index, 0);
        }
    }

    /** Prepares the track at the index and plays it from the position, in milliseconds. */
    private void start(int index, int position) {
        releasePlayer();
        playlist.setCurrentIndex(index);
        trackIndex = index;
        markCacheStatus(currentItem, PlayerState.Stopped);
        currentItem = playlist.getItem(index);
        pendingSeek = position;

        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            streaming = false;
            String downloaded = downloadedFile(currentItem);
            if (currentItem.isAsset()) {
                String name = playlist.folder == null || playlist.folder.length() == 0
                        ? currentItem.uri : playlist.folder + "/" + currentItem.uri;
                AssetFileDescriptor asset = getAssets().openFd(name);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                asset.close();
            } else if (downloaded != null) {
                player.setDataSource(downloaded);
            } else {
                streaming = currentItem.isRemote();
                player.setDataSource(currentItem.uri);
            }
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /**
     * With caching on, the file of a track downloaded into the screens' shared cache file, which
     * it then plays from; null otherwise.
     */
    private String downloadedFile(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.findCacheMap(SHARED_CACHE_FILE);
        if (!cacheEnabled || cache == null || !cache.isDownloaded(item.uri)) {
            return null;
        }
        String path = cache.getFilePath(item.uri);
        return new File(path).exists() ? path : null;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (pendingSeek > 0) {
            mediaPlayer.seekTo(pendingSeek);
        }
        if (autoPlay) {
            startPlayer();
        } else {
            setState(PlayerState.Paused);
        }
    }

    private void startPlayer() {
        player.start();
        setState(PlayerState.Playing);
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
        showNotification();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        int next = playlist != null ? playlist.next(Playlist.AdvanceMode.COMPLETION) : -1;
        if (next == -1) {
            stop();
        } else {
            start(next, 0);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        return true;
    }

    /** The current track can't be played: playback stops and the screens hear why. */
    private void fail() {
        String title = currentItem.title != null ? currentItem.title : currentItem.uri;
        releasePlayer();
        setState(PlayerState.Stopped);
        stopForeground(true);
        broadcastError(getString(R.string.file_name_and_message_format, title, getString(R.string.unable_to_read_file)));
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
            stopForeground(false);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
        stopForeground(true);
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        markCacheStatus(currentItem, newState);
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType).putExtra(EXTRA_CURRENT_ITEM, getCurrentItem()));
    }

    /**
     * With caching on, marks the track's entry in the shared cache file with what the player does
     * with it, so that the screens read the track's status from the cache.
     */
    private void markCacheStatus(AudioItem item, PlayerState playerState) {
        AudioCacheMap cache = AudioCacheService.findCacheMap(SHARED_CACHE_FILE);
        if (!cacheEnabled || cache == null || item == null || playerState == PlayerState.Preparing) {
            return;
        }
        CacheItem.CacheState status = CacheItem.CacheState.STOPPED;
        if (playerState == PlayerState.Playing) {
            status = streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
        } else if (playerState == PlayerState.Paused) {
            status = CacheItem.CacheState.PAUSED;
        }
        cache.setStatus(item.uri, status);
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        broadcaster.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    private void showNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Intent open;
        if (playlist.fullClassName != null) {
            open = new Intent().setClassName(this, playlist.fullClassName);
        } else {
            open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        open.putExtra("fromNotification", true).putExtra("TRACK_INDEX", trackIndex);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent content = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist.title)
                .setTicker(tickerText)
                .setContentIntent(content)
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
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

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the playlist; the track that plays stays current in it when it has that track. */
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        if (newPlaylist != null) {
            newPlaylist.playerState = state;
            if (hasCurrentTrack()) {
                int index = newPlaylist.indexOf(currentItem);
                if (index != -1) {
                    newPlaylist.setCurrentIndex(index);
                    trackIndex = index;
                }
            }
        }
    }

    /** The track in the player; AudioItem.empty() when there is none. */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : getString(R.string.track_has_no_title);
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public int getPlayerType() {
        return playerType;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** The position in the track, in milliseconds; -1 when no track is prepared. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The length of the track, in milliseconds; -1 when no track is prepared. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
        }
    }

    public boolean hasCurrentTrack() {
        return state != PlayerState.Stopped;
    }

    public boolean isPrepared() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isStreaming() {
        return hasCurrentTrack() && streaming;
    }

    public boolean isLocalPlayback() {
        return hasCurrentTrack() && !streaming;
    }

    /** Whether the next PLAY of the paused or playing track goes on from where it is. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /** Whether a prepared track starts playing, or waits paused. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** Whether a downloaded track plays from its file in the download cache. */
    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }
}

/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView and
 * controls playback through a bound AudioService, while a bound AudioCacheService tracks per-item
 * download state. Commands reach the services as start intents and direct calls. Results come back
 * as local broadcasts, which the inner receivers turn into seek bar, time, title and button
 * updates, ignoring any broadcast about a playlist other than the one shown. The playlist manager
 * service loads, expands and saves the list and replies by broadcast, after which the activity
 * hands the new list to the player. onStart binds and registers the receivers, and onStop saves,
 * cancels, unbinds and unregisters, while shuffle and repeat modes persist in shared preferences.
 */
package com.galrivio.aldowaysri;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio152728 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.AudioItemClickListener,
        AudioListAdapter.AudioContextMenuListener,
        AudioListAdapter.PlaybackStateCallback,
        AudioListAdapter.PlaybackErrorListener {

    /**
     * Handles player broadcasts, acting only when the service is playing the list this screen
     * shows. STATE_CHANGED maps the state name to seek bar, time, title and button changes and
     * redraws the list so row markers follow. POSITION_CHANGED moves the seek bar, and
     * NOW_PLAYING_TEXT_CHANGED and ERROR replace the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            // A broadcast about another playlist would otherwise overwrite this screen's controls,
            // so everything below is skipped unless isPlayingCurrentPlaylist() holds, which also
            // requires a bound service.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.galrivio.aldowaysri.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateString = intent.getStringExtra("com.galrivio.aldowaysri.extra.STATE");
                intent.getIntExtra("com.galrivio.aldowaysri.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException if the extra is not a PlayerState
                // constant name, and NullPointerException if the extra is missing.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

                switch (state) {
                    case Playing:
                        updateUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused starts the blinker, which keeps toggling the current time until
                    // stopTimeBlink() runs on Playing, Stopped or Preparing.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop drops the seek bar reference, so it is looked up again here
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // A stopped player blanks the title, except when the title already reads
                        // the no-track text, which is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // Preparing shows the service's now-playing text and the pause button at
                        // once, so the controls look active before playback actually begins.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }

                // Every state change redraws the whole list, since the rows show per-item playback
                // state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galrivio.aldowaysri.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    // The position extra uses the same units as the seek bar's max, which updateUi
                    // sets from getDuration(). A missing extra reads as 0.
                    int position = intent.getIntExtra("com.galrivio.aldowaysri.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.formatTime(position));
                }
            } else if ("com.galrivio.aldowaysri.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String playingText = intent.getStringExtra("com.galrivio.aldowaysri.extra.NOW_PLAYING_TEXT");

                // A missing or empty text falls back to the no-track string. If the player is
                // stopped and the title currently shows anything but no-track, the new text is
                // replaced by an empty title. A no-track title is overwritten with the new text.
                if (playingText == null || playingText.length() == 0) {
                    playingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlayerState state = audioService.getPlayerState();
                    if (state == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            playingText = "";
                        }
                    }
                }

                setTrackTitle(playingText);
            } else if ("com.galrivio.aldowaysri.broadcast.TRACK_CHANGED".equals(intentAction)) {
            } else if ("com.galrivio.aldowaysri.broadcast.ERROR".equals(intentAction)) {
                String errorMsg = intent.getStringExtra("com.galrivio.aldowaysri.extra.ERROR_MESSAGE");

                // Only a non-null message is shown, and it stays as the title until another
                // broadcast changes it.
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.galrivio.aldowaysri.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.galrivio.aldowaysri.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * Receives playlist manager results. LOADED and EXPANDED both adopt the manager's current
     * playlist, keep the screen's shuffle and repeat modes, refresh the list and icons, and pass
     * the list to the service when the service holds no list or the same one. NOT_LOADED falls
     * back to expansion, and ERROR clears the refresh spinner only when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.galrivio.aldowaysri.Audio152728.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // isCurrent is decided against the old playlist before it is replaced. It ends
                // false when there is no service or the service holds a different list, and stays
                // true when the service's list is null. The false result for a missing service
                // also keeps the audioService calls below from running on null.
                boolean isCurrent = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isCurrent = false;
                }

                // Read before the playlist field changes, so if no saved preference is available
                // the fallback in getRepeatMode and getShuffleMode reads the old playlist's modes,
                // not the new one's.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio152728_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // updateCurrentPlaylist may already hand the list to the service and carry
                    // over its current track. When isCurrent holds, the block below hands it over
                    // again with startPosition reset.
                    updateCurrentPlaylist(playlist);
                    refreshList();

                    applyShuffleIcon(getShuffleMode());
                    applyRepeatIcon(getRepeatMode());

                    // A loaded list is written back at once. The EXPANDED branch skips this
                    // because expandPlaylist asks the manager to save after expanding.
                    savePlaylist();

                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateUi();

                    // Restarts the blinking time when the service is paused on this list, matching
                    // what a Paused broadcast would have done.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlayerState state = audioService.getPlayerState();
                        if (state == AudioService.PlayerState.Paused) {
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.galrivio.aldowaysri.Audio152728.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // Nothing usable was loaded from file, so the list is rebuilt from resources by
                // expansion. Its result comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.galrivio.aldowaysri.Audio152728.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                boolean isCurrent = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isCurrent = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio152728_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateCurrentPlaylist(playlist);
                    refreshList();

                    applyShuffleIcon(getShuffleMode());
                    applyRepeatIcon(getRepeatMode());

                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // expandPlaylist showed the spinner, and it is hidden here even when the manager
                // had no playlist to give.
                hideRefreshAction();
            } else if ("com.galrivio.aldowaysri.Audio152728.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            } else if ("com.galrivio.aldowaysri.Audio152728.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // This local shadows the statusText field that holds the title text. Here it holds
                // the manager's status name.
                String statusText = intent.getStringExtra("com.galrivio.aldowaysri.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services this task reads. It has to be set before
         * execute, since doInBackground dereferences it without a check.
         */
        Audio152728 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set whenever a cache entry's flag or status changes, so onPostExecute redraws the
            // list only when something actually changed.
            boolean needsUpdate = false;

            // With no playlist or no bound cache service the task changes nothing and returns
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {

                // Both settings are read once per run, so every item in this pass sees the same
                // values.
                final boolean enableAutoDelete = NetworkState.isAutoDeleteEnabled();
                final boolean enableAutoQueue = NetworkState.isAutoQueueEnabled();

                if (activity.audioService != null) {
                    // Playback status is synced only when the service holds this screen's
                    // playlist. Otherwise every entry marked PLAYING or STREAMING is set to
                    // STOPPED below.
                    final boolean allowAutoPlay = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = allowAutoPlay ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int itemCount = activity.playlist.size();
                    // isCancelled() is checked before each item, so the cancel(true) in onStop
                    // ends the pass early.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            final String itemUri = item.uri;

                            final boolean isPlayingThisItem = item.isSameItem(playingItem);

                            if (activity.audioCacheService.containsItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);

                                // An entry marked cached whose file cannot be confirmed on disk
                                // loses its cached flag.
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (enableAutoDelete && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName));
                                        fileExists = file.exists();
                                    }

                                    if (!fileExists) {
                                        activity.audioCacheService.setFileFlag(itemUri, false);
                                        needsUpdate = true;
                                    }
                                } else {
                                    // A DOWNLOADED entry not yet flagged as cached is flagged when
                                    // its file is found and reset to NONE otherwise. Both outcomes
                                    // count as a change.
                                    if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (enableAutoDelete && activity.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName));
                                            fileExists = file.exists();
                                        }

                                        if (fileExists) {
                                            activity.audioCacheService.setFileFlag(itemUri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                        }

                                        needsUpdate = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.status;
                                // QUEUED entries start downloading only when auto-queue is on, and
                                // only for downloadable items that are not live streams.
                                if (enableAutoQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.trackType.isLiveStream()) {
                                            activity.audioCacheService.download(item.uri, false);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // An entry still marked as playing or streaming that the
                                    // service is not on now is set to STOPPED, so a stale mark
                                    // from an earlier track is cleared.
                                    if (!allowAutoPlay || !isPlayingThisItem) {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        needsUpdate = true;
                                    }
                                }
                            }

                            // The item the service is on gets STREAMING, PLAYING or PAUSED from
                            // the service's live state. In any other state it takes continue,
                            // leaving the entry and needsUpdate unchanged.
                            if (allowAutoPlay) {
                                if (isPlayingThisItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    } else {
                                        continue;
                                    }

                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run, and playback marks are left
                    // as they are.
                    final int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            final String itemUri = item.uri;

                            if (activity.audioCacheService.containsItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);

                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (enableAutoDelete && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName));
                                        fileExists = file.exists();
                                    }

                                    if (!fileExists) {
                                        activity.audioCacheService.setFileFlag(itemUri, false);
                                        needsUpdate = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (enableAutoDelete && activity.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName));
                                            fileExists = file.exists();
                                        }

                                        if (fileExists) {
                                            activity.audioCacheService.setFileFlag(itemUri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                        }

                                        needsUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask passes the result through as Object to
            // onPostExecute.
            return Boolean.valueOf(needsUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean boolResult = (Boolean) result;

            // The adapter is notified only for a finished, uncancelled pass that changed something
            // and while the list view exists.
            if (!isCancelled() && boolResult.booleanValue() && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Scroll offset of the track info dialog's text, saved across recreation and applied after the
     * dialog is laid out. 0 means the top.
     */
    int trackInfoScrollY = 0;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * True when the tracks must be expanded by the playlist manager rather than built directly
     * from resources. It decides load versus build in onCreate and whether onStop saves and
     * onRestart reloads.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retainingConfig;
    int appNameResId = -1;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;
    private MenuItem refreshItem;
    /**
     * True when the refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu then shows it, and it is saved as StartProgressWhenActionReady.
     */
    private boolean refreshRunning;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it for expandable playlists.
     */
    private boolean needsRefresh;
    boolean showingTrackInfo;
    private Playlist playlist;
    private ServiceBinder<AudioCacheService> serviceHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. Other code compares
     * it against the no-track string, and it survives recreation.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The sound action (1 ringtone, 2 notification, 3 alarm) and the row index waiting for a
     * permission answer. -1 in either means nothing is pending, which onActivityResult checks
     * before going on.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;
    private PlayMode playerMode = PlayMode.STREAM;
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound turns true in onServiceConnected. serviceBinding turns true as soon as
     * bindService is called, so onStart does not bind twice while a connection is pending and
     * onStop knows to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean cacheServiceBound;

    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so runnables posted to it run on the main thread.
     * It carries dialog and toast work there.
     */
    private final Handler uiHandler = new Handler();
    private int rotation = -1;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheTask;
    private int toolbarColor;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. refreshList or
     * onServiceConnected consumes it, whichever runs with a bound service first.
     */
    private int autoPlayTrack = -1;
    private static boolean firstRun = true;
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
    private View trackInfoView;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * volatile, so a value written on one thread is seen by a read on another. hasNewHtml compares
     * against it.
     */
    volatile String lastHtml;
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info dialog was requested. It is non-null while a fetch runs and is saved, so
     * a recreated activity can fetch again.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Builds the text shared for an item: the title with album, artist and year in parentheses,
     * the URI added for remote items, or only the URI when there is no title. For example, title
     * "Song" with only artist "Band" gives "Song (Band)", and with album "Live" as well gives
     * "Song (Live, Band)". The result always passes through the listening_to format string, even
     * for a null item.
     */
    private String getListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    String newTitleString = title + " (";

                    if (hasAlbum) {
                        newTitleString = newTitleString + album;

                        if (hasArtist) {
                            newTitleString = newTitleString + ", " + artist;
                        }

                        if (hasYear) {
                            newTitleString = newTitleString + ", " + year;
                        }
                    } else if (hasArtist) {
                        newTitleString = newTitleString + artist;

                        if (hasYear) {
                            newTitleString = newTitleString + ", " + year;
                        }
                    } else if (hasYear) {
                        newTitleString = newTitleString + year;
                    }

                    title = newTitleString + ")";
                }

                // A remote item's address is appended so the shared text points at the stream,
                // separated from the title by a space.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }

                text = title;
            } else {
                String streamUrl = item.uri;
                if (streamUrl != null && streamUrl.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * resultCode is both the permission request code and the action: 1, 2 and 3 map to the
     * ringtone, notification and alarm types. For example, an alarm request arrives as 3 and calls
     * setAsSound(item, RingtoneManager.TYPE_ALARM).
     */
    private void checkStoragePermissionThenSet(int resultCode, int itemIndex) {
        // Stored first so onRequestPermissionsResult, which only receives the request code, can
        // find the item again. Both are cleared once the sound is set directly.
        pendingPermissionRequest = resultCode;
        pendingPermissionItem = itemIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (resultCode) {
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        } else {
            // The rationale dialog asks first. Its OK button issues the same request with the
            // stored action as the request code, while any other button or a dismissal clears the
            // pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener
                        = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio152728.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener
                        = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                // The answer arrives in onRequestPermissionsResult with resultCode as its request
                // code.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        resultCode);
            }
        }
    }

    /**
     * Starts the playlist manager's LOAD for the playlist file, passing maxAge as the
     * MAX_AGE_MILLISECS extra. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.galrivio.aldowaysri.Audio152728.PlaylistManager.action.LOAD", null, this,
                Audio152728_PlaylistManager.class);
        loadIntent.putExtra("com.galrivio.aldowaysri.PlaylistManager.extra.FILENAME",
                "Audio152728_playlist.json");
        loadIntent.putExtra("com.galrivio.aldowaysri.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(loadIntent);
    }

    // Hands the loaded playlist to the service, keeping the service's current track where it is the same list.
    private void updateCurrentPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetShuffle();
                // When the service's list differs in content from the screen's and is a different
                // playlist altogether, the method returns and the service keeps its own list.
                // Otherwise the service's current index is kept if it still points at the
                // service's current item. If not, the item is looked up in the new list by
                // identity and then by URI. For example, a current track moved from index 4 to 2
                // gives setCurrentIndex(2), and -1 leaves the new list's index as it is.
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's player state is copied so rows and saved state keep showing the
                // state from before the swap.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Receives fetched stream info and does its dialog work through uiHandler, so it runs on the
     * main thread. It closes progress dialog 3, fills the track info fields (listener counts and
     * bitrate only when info is non-empty) and opens dialog 2, which onPrepareDialog fills from
     * those fields.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                               @Override
                               public void run() {
                                   Audio152728.this.removeDialog(3);

                                   String details = "";
                                   final String lineSep = System.getProperty("line.separator");

                                   // Compared by reference with TrackInfo.empty(), so only that
                                   // exact object counts as no info.
                                   if (info != null && info != TrackInfo.empty()) {
                                       String trackInfo = info.getSongTitle();

                                       // With a song title from the stream, the dialog title is
                                       // the item title, a blank line, then the song title. For
                                       // example, "Radio" and "Tune" give "Radio", an empty line
                                       // and "Tune".
                                       trackInfoTitle = (trackInfo.length() > 0) ? item.title + lineSep + lineSep + trackInfo : item.title;
                                       details = Audio152728.this.getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep + Audio152728.this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + lineSep + Audio152728.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + lineSep + Audio152728.this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + lineSep + Audio152728.this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                                   } else {
                                       trackInfoTitle = item.title;
                                   }
                                   trackInfoShoutcast = details;

                                   // Stream info carries no tags, so these sections are cleared
                                   // and onPrepareDialog hides them.
                                   trackInfoArtist = "";
                                   trackInfoAlbum = "";
                                   trackInfoYear = "";

                                   trackInfoDescription = item.description;

                                   trackInfoScrollY = 0;
                                   showingTrackInfo = true;
                                   Audio152728.this.showDialog(2);

                                   Audio152728.this.hasNewHtml(item.uri);
                               }
                           }
            );
        }
    }

    /**
     * Applies a shuffle mode to the screen's list, then to the service's list, then updates the
     * icon. The mode is stored under PLAYLIST_MODE so getShuffleMode returns it on later reads.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean differentPlaylist = true;

                if (playlist != null) {
                    // The service's list is shuffled only if its order differs from the screen's
                    // freshly shuffled list. When both fields refer to the same list, or share an
                    // order, the second shuffle is skipped.
                    differentPlaylist = !currentPlaylist.hasSameOrder(playlist);
                }

                if (differentPlaylist) {
                    currentPlaylist.shuffle();
                }
            }
        }

        applyShuffleIcon(shuffleMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the drawable and use the secondary tint. SHUFFLE keeps
     * the drawable and uses the primary tint, so the active state shows by colour.
     */
    private void applyShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The repeat mode goes to the service and the screen's list, and is stored under REPEAT_MODE
     * for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        applyRepeatIcon(repeatMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. ONE_TRACK and ALL_TRACKS use the primary tint,
     * while OFF and unknown modes use the secondary one.
     */
    private void applyRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. A dismissal
     * goes to cancelListener instead.
     */
    private void showPermissionDialog(final String permissionMessage,
                                      final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        Dialog dialog = new AlertDialog.Builder(this)
                .setMessage(permissionMessage)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause ends visible: pause only when playing is true and the
        // service holds this screen's list.
        boolean isPlaying = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Stops a track info fetch that is running. */
    void cancelTrackInfoTask() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
    }

    /** Forgets where the last track info dialog was scrolled to. */
    void clearCachedTrackInfo() {
        trackInfoScrollY = 0;
    }

    /** Forgets the item whose track info was being fetched. */
    void clearCachedLoadingTrackInfo() {
        pendingTrackInfoItem = null;
    }

    /**
     * True when html is non-null and differs from lastHtml. onPrepareDialog passes an item URI, so
     * a live stream gets a fresh fetch unless its URI equals lastHtml.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Offers the system screen that grants this package write-settings access, opened with request
     * code 50. onActivityResult then continues with the stored action and item, and any other
     * button or a dismissal clears them.
     */
    private void requestWriteSettingsPermission(int resultCode, int itemIndex) {
        pendingPermissionRequest = resultCode;
        pendingPermissionItem = itemIndex;

        DialogInterface.OnClickListener listener
                = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.galrivio.aldowaysri"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener
                = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * One Toast object is kept and its text replaced, so repeated messages reuse it instead of
     * creating new ones.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * -1 means no colour was supplied, so the toolbar theme's text colour is used, and
     * primaryColor keeps its value if no theme is set. secondaryColor comes from the theme based
     * on primaryColor, or equals it. Transport buttons and time labels get the primary colour and
     * the shuffle and repeat indicators get the secondary, which applyShuffleIcon and
     * applyRepeatIcon later override by mode.
     */
    private void applyThemeColors(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int themeResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbarTextColor = ThemeAttributes.getTextColor(ThemeAttributes.getStyle(this, themeResId));
                primaryColor = toolbarTextColor;
            }
        } else {
            primaryColor = toolbarTextColor;
        }

        secondaryColor = primaryColor;

        int toolbarThemeRes = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            secondaryColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.getStyle(this, toolbarThemeRes),
                    primaryColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, and for
     * ringtones a phone radio. Each failure shows a long toast and stops. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     * getSoundTypeName throws for any other type, so soundType must be one of the three.
     */
    private void setAsSound(final int itemIndex, final int soundType) {
        if (!isExternalStorageReady()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(itemIndex)) {
            item = playlist.getItem(itemIndex);
        }

        if (item != null) {
            if (item.trackType.isLiveStream()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            } else if (!isCellularAvailable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent service = new Intent(this, SetRingtoneService.class);
                service.putExtra("com.galrivio.aldowaysri.SetRingtoneService.AUDIO_ITEM", item);
                service.putExtra("com.galrivio.aldowaysri.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                service.putExtra("com.galrivio.aldowaysri.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(service);
            }
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    /**
     * Sets the index on the screen's list, hands the list to the service with auto-resume off and
     * starts the PLAY action for that index. If the service is not yet bound it binds and
     * onServiceConnected refreshes the UI; otherwise the UI refreshes here. With no adapter item
     * or no service, only the list's index changes.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.galrivio.aldowaysri.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Dropped so setTrackTitle looks the view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateUi();
            }
        }
    }

    /**
     * Rebuilds the controls from the service. When the service plays this screen's list, the seek
     * bar is enabled with max set to the duration, position and total time are shown, the title is
     * filled if blank or no-track, progressUpdater starts while playing and a seek listener is
     * installed. Otherwise everything is disabled and zeroed, no-track is shown and the list
     * redraws. Without a seek bar in the layout nothing happens.
     */
    private void updateUi() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String timeString;

                    // -1 from getPosition or getDuration means unknown and shows as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormat.formatTime(position);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }

                    setCurrentTime(timeString);

                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.formatTime(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        // progressUpdater reposts itself every 1000 ms while playing, so this
                        // single post starts the update cycle.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, so setProgress calls from broadcasts and
                        // progressUpdater do not feed back into the player. The time label follows
                        // a drag even when another list is playing, but the player seeks only for
                        // this screen's list.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormat.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();

            // Redrawn after the reset so rows stop showing a playing track.
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binding callbacks for AudioService. On connect it keeps the service from the binder,
     * refreshes the UI, restarts blinking when paused, reconciles playlists and runs any pending
     * auto-play, then sets the mode icons.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updateUi();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlayerState state = audioService.getPlayerState();
                if (state == AudioService.PlayerState.Paused) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // An empty service takes the screen's list. A service already on the same playlist
                // keeps its own instance, and the screen adopts it so both share one current index
                // and state. A service on a different list is left alone.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }

                // An explicit track from the intent wins over autoPlayFirst, and both are reset so
                // auto-play happens once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            applyShuffleIcon(getShuffleMode());
            applyRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for the cache service. On connect it keeps the reference, makes
     * audio_cache.dat the current file and merges this screen's own cache file into it; on
     * disconnect it clears serviceHolder.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.loadAndMerge("Audio152728_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            serviceHolder = null;
        }
    };

    /**
     * Only the ringtone, notification and alarm types are accepted, and any other value throws
     * IllegalArgumentException. Menu group 3 (alarm) is mapped to TYPE_ALARM before it gets here.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }

        return getString(resId);
    }

    private void setTrackTitle(String text) {
        // Recorded even when no title view is found, so later comparisons and saved state still
        // see the text.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Each run sets currentTimeView's visibility from blinkVisible and then flips the flag, so
     * successive runs alternate visible and invisible. Nothing happens before currentTimeView has
     * been looked up.
     */
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible == true) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time label to the service's position, then reposts itself after 1000
     * ms while playing. Once playback stops the chain ends until updateUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String timeString;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormat.formatTime(position);
                    } else {
                        seekBar.setProgress(position);
                        timeString = "0:00";
                    }

                    setCurrentTime(timeString);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds an empty AUTOMATIC playlist carrying the id, the modes and this activity's class,
     * stores it as the manager's current playlist, and starts EXPAND with the files, titles,
     * descriptions and types arrays. The manager saves the result to the playlist file and replies
     * with PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galrivio.aldowaysri.Audio152728.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio152728_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.id = "Audio152728/playlist_0";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();

        Audio152728_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.galrivio.aldowaysri.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio152728_track_files);
        intent.putExtra("com.galrivio.aldowaysri.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio152728_track_titles);
        intent.putExtra("com.galrivio.aldowaysri.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio152728_track_descriptions);
        intent.putExtra("com.galrivio.aldowaysri.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio152728_track_types);
        intent.putExtra("com.galrivio.aldowaysri.PlaylistManager.extra.FILENAME", "Audio152728_playlist.json");
        intent.putExtra("com.galrivio.aldowaysri.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter once, with this activity as its click, context menu and playback
     * listener, and afterwards only swaps its playlist. After restoring the scroll position,
     * pending auto-play runs if a service is bound, but only when the player is stopped or paused
     * on another list. For example, autoPlayTrack 3 with a stopped player plays track 3, while a
     * playing player drops the request. Without a service the request waits for
     * onServiceConnected.
     */
    private void refreshList() {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio152728));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            audioService.isPaused() && !isCurrent) {
                        playTrackAt(autoPlayTrack);
                    }

                    // Reset whether or not the track played, so the same request does not fire
                    // again.
                    autoPlayTrack = -1;
                } else {
                    if (!autoPlayFirst) {
                        return;
                    }

                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            audioService.isPaused() && !isCurrent) {
                        playTrackAt(0);
                    }
                }

                autoPlayFirst = false;
            }
        }
    }

    /**
     * A named preferences file, unlike the per-activity getPreferences used for the list position.
     * The shuffle and repeat keys live here.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.galrivio.aldowaysri.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * The saved preference decides. The playlist, then the service, then OFF are used only when no
     * preferences object comes back, since readSavedRepeatMode otherwise defaults to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Returns OFF when nothing is stored. valueOf throws IllegalArgumentException if the stored
     * string is not a RepeatMode constant.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * Returns SEQUENTIAL when nothing is stored. valueOf throws IllegalArgumentException if the
     * stored string is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        int index = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);

            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Records the first fully visible row, or 0 when none is fully visible, along with the
     * playlist's player state and current index. commit writes synchronously.
     */
    private void saveListPosition() {
        if (trackLayoutManager != null) {
            int index = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            index = (index == RecyclerView.NO_POSITION) ? 0 : index;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds the same playlist as the screen. Most control
     * updates and every AudioServiceReceiver action depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;

        if (audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return result;
    }

    /**
     * Write-settings access is a runtime grant from API 23 (M) on, and earlier versions always
     * allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Any phone type other than NONE counts as a radio, and one is assumed when no
     * TelephonyManager is returned. The ringtone menu entry and setAsSound both depend on it.
     */
    private boolean isCellularAvailable() {
        boolean available = false;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            available = true;
        }

        return available;
    }

    private static boolean isExternalStorageReady() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * With the menu item present the spinner view is set at once and refreshRunning ends false.
     * Without it refreshRunning is set, so onCreateOptionsMenu shows the spinner once the item
     * exists.
     */
    private void showRefreshAction() {
        boolean needsAnimation = true;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            needsAnimation = false;
        }

        refreshRunning = needsAnimation;
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }

        refreshRunning = false;
    }

    /**
     * Request codes 1, 2 and 3 map to the ringtone, notification and alarm types. A refusal or an
     * empty result array sets nothing. The pending request and item are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 50 returns from the write-settings screen opened by
        // requestWriteSettingsPermission. The grant is rechecked because that screen's result code
        // does not report it. If granted and an action is pending the storage check runs next;
        // otherwise the pending state is cleared.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1
                            && pendingPermissionItem != -1) {
                        checkStoragePermissionThenSet(pendingPermissionRequest, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionItem = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control bar buttons. Play, pause and stop reach the service as start intents.
     * Prev and next go to the service only when it plays this list, and otherwise move the
     * screen's own index and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands the screen's list over and starts at its current index, or at 0
                    // when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra("com.galrivio.aldowaysri.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.galrivio.aldowaysri.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode nextShuffleMode = getShuffleMode();
                if (nextShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    nextShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(nextShuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    nextShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(nextShuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode nextRepeatMode = getRepeatMode();
                switch (nextRepeatMode) {
                    case OFF:
                        nextRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(nextRepeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        nextRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(nextRepeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        nextRepeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(nextRepeatMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved on every pause so restoreListPosition can scroll back later.
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    public void onAudioItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateAudioContextMenu(ContextMenu menu, int position) {
        // The group id names the action and the item id carries the row position, which
        // onContextItemSelected reads back. Track info needs a non-null item, and ringtone also
        // needs a phone radio.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isCellularAvailable()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();

        // The item id is the row position set when the menu was built. -1 belongs to no row and
        // goes to the superclass.
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        boolean handled = true;
        switch (item.getGroupId()) {
            case 1:
                // Sound actions need write-settings access first. With it, the storage permission
                // check follows; without it, the settings screen opens and the same action code
                // resumes afterwards.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(1, itemIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    // Share sends plain text built by getListeningText, with the app name as
                    // fallback.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null) {
                            String message = getListeningText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        ResourceUtils.getName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null) {
                        // The fetch itself starts in onPrepareDialog for dialog 3, which reads
                        // pendingTrackInfoItem.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);

                    if (audioItem == null || !audioItem.isDownloadable() || audioItem.trackType.isLiveStream()) {
                        break;
                    }

                    // A fresh request code keeps each pending play intent distinct, since
                    // PendingIntent.getService returns the existing one for an equal intent with
                    // the same code. The PLAY intent, with a load intent for the playlist file, is
                    // handed to the download as its autoplay action. If no cache service is bound,
                    // the same request goes out as a DOWNLOAD start intent.
                    int requestCode = IdGenerator.next();
                    Playlist queuePlaylist = playlist;
                    String songTitle = audioItem.title;

                    Intent playIntent = new Intent("com.galrivio.aldowaysri.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.galrivio.aldowaysri.extra.TRACK_INDEX", itemIndex);
                    playIntent.putExtra("com.galrivio.aldowaysri.extra.PLAYER_TYPE", 0);
                    if (queuePlaylist != null) {
                        playIntent.putExtra(
                                "com.galrivio.aldowaysri.extra.PLAYLIST_ID",
                                queuePlaylist.id);
                    }
                    playIntent.putExtra("com.galrivio.aldowaysri.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio152728_PlaylistManager.getPreferencesName());
                    if (songTitle != null && !songTitle.isEmpty()) {
                        playIntent.putExtra("com.galrivio.aldowaysri.extra.TITLE", songTitle);
                    }

                    Intent loadIntent = Audio152728_PlaylistManager.getLoadIntent(
                            this, "Audio152728_playlist.json");
                    PendingIntent loadPendingIntent
                            = PendingIntent.getService(this, IdGenerator.next(),
                            loadIntent, 0);

                    playIntent.putExtra("com.galrivio.aldowaysri.extra.PLAYLIST_LOAD_INTENT",
                            loadPendingIntent);

                    PendingIntent queuePendingIntent
                            = PendingIntent.getService(this, requestCode, playIntent, 0);

                    if (queuePendingIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri,
                                    false, true, queuePendingIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.galrivio.aldowaysri.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.galrivio.aldowaysri.extra.FROM_URI",
                                    audioItem.uri);
                            cacheIntent.putExtra("com.galrivio.aldowaysri.extra.AUTOPLAY",
                                    true);
                            cacheIntent.putExtra("com.galrivio.aldowaysri.extra.AUTOPLAY_INTENT",
                                    queuePendingIntent);
                            startService(cacheIntent);
                        }

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);

                    if (audioItem == null || !audioItem.isDownloadable() || audioItem.trackType.isLiveStream()) {
                        break;
                    }

                    // Downloads without autoplay, by direct call when the cache service is bound,
                    // otherwise by start intent.
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false);
                    } else {
                        Intent cacheIntent = new Intent("com.galrivio.aldowaysri.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.galrivio.aldowaysri.extra.FROM_URI",
                                audioItem.uri);
                        cacheIntent.putExtra("com.galrivio.aldowaysri.extra.AUTOPLAY",
                                false);
                        startService(cacheIntent);
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Both groups play the selected row.
                playTrackAt(itemIndex);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause applies only when the row is the current track of the list the service
                    // is playing.
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    // Stop applies under the same condition as pause.
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track the player seeks to 0 and the stored progress is
                    // cleared. For any other row only the stored progress is cleared, and only
                    // with a bound cache service. The list redraws when either happened.
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(itemIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(itemIndex), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);

                    if (audioItem == null) {
                        break;
                    }

                    // Deletion goes through the bound cache service, or through a DELETE start
                    // intent when none is bound.
                    if (audioCacheService != null) {
                        audioCacheService.deleteCache(audioItem.uri);
                    } else {
                        Intent cacheIntent = new Intent("com.galrivio.aldowaysri.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.galrivio.aldowaysri.extra.FROM_URI",
                                audioItem.uri);
                        startService(cacheIntent);
                    }
                }
                break;
            default:
                handled = false;
                break;
        }

        // Groups not listed above, and actions switched off, fall through as described: unknown
        // groups go to the superclass.
        return handled || super.onContextItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Binds to AudioService with a START intent unless already bound or binding, registers
        // each of the three receivers once with the local broadcast manager, and refreshes the
        // controls. broadcastManager is set in onCreate, which runs before onStart.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.galrivio.aldowaysri.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.galrivio.aldowaysri.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galrivio.aldowaysri.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galrivio.aldowaysri.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galrivio.aldowaysri.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galrivio.aldowaysri.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galrivio.aldowaysri.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galrivio.aldowaysri.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galrivio.aldowaysri.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galrivio.aldowaysri.Audio152728.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galrivio.aldowaysri.Audio152728.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galrivio.aldowaysri.Audio152728.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galrivio.aldowaysri.Audio152728.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galrivio.aldowaysri.Audio152728.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Undoes onStart. An expandable list is saved unless the manager is still saving or
        // expanding, the cache sync is cancelled, the service unbound and the receivers
        // unregistered. Cached views are dropped so they are looked up again, and the spinner is
        // hidden.
        if (playlistExpandable && !Audio152728_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Keyed on serviceBinding, which every bindService call sets, so a connection still
        // pending is released too.
        if (serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Stores the screen's list as the manager's current playlist before starting SAVE, so the
     * manager finds it when handling the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galrivio.aldowaysri.Audio152728.PlaylistManager.action.SAVE",
                null, this, Audio152728_PlaylistManager.class);

        intent.putExtra("com.galrivio.aldowaysri.PlaylistManager.extra.FILENAME",
                "Audio152728_playlist.json");

        Audio152728_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Stops blinking and forces the time visible, since the blinker may have left it invisible.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A returning screen reloads according to the manager's last status. EXPANDED expands again.
     * SAVED loads the file with the manager's default max age of 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus playlistStatus = Audio152728_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(Audio152728_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch, and the control bar keeps its background. The text colour is always
        // passed on, and applyThemeColors treats -1 as a fall back to the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }

        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a recreation for a configuration change. onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // parentReachability is static, so every instance of this activity shares it.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the views and listeners, restores the saved dialog, refresh and title state,
        // reads AutoPlayTrack, and starts the playlist. When the manager is idle, an expandable
        // list is loaded from file and a plain list is built straight from the resource arrays.
        // When the manager is busy, its broadcast delivers the list later.
        boolean newFetch = false;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio152728_activity_title);

        ViewStub musicControlsStub = findViewById(R.id.music_controls);

        if (musicControlsStub != null) {
            // The control bar is a ViewStub in audio_main, replaced here by music_controls. With
            // NO_ID the inflated layout keeps its own root id, and the stub is hidden if inflation
            // returns nothing.
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);

            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton stopButton = findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        trackList = findViewById(R.id.recycler);
        // The recycler must exist in audio_main, since this and the following calls dereference it
        // without a check.
        trackList.setHasFixedSize(true);

        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        if (appNameResId == -1) {
            appNameResId = ResourceUtils.getNameResId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch running at save time forces maxAge 0 when the playlist is loaded below.
            newFetch = pendingTrackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Only an AutoPlayTrack extra causes auto-play from here, because autoPlayFirst always
        // starts false.
        autoPlayFirst = false;

        if (!Audio152728_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio152728_track_types, R.array.Audio152728_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // maxAge is 0 while the track info dialog is showing or a fetch was pending at
                // save time. Otherwise it is the manager's default of 24 hours.
                long maxAge = showingTrackInfo || newFetch ? 0L : Audio152728_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS;
                loadPlaylist(maxAge);
            } else {
                // A list that needs no expansion is built from the four resource arrays with the
                // saved modes and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio152728/playlist_0";

                builder = builder.addTracksFromResources(this, R.array.Audio152728_track_files,
                        R.array.Audio152728_track_titles,
                        R.array.Audio152728_track_descriptions,
                        R.array.Audio152728_track_types);

                builder.type = Playlist.Type.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();

                playlist = builder.build();

                refreshList();
            }
        } else {
            // While the manager is busy, playlistExpandable comes from saved state on recreation
            // and is computed fresh only on a first start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio152728_track_types, R.array.Audio152728_track_files);
                needsRefresh = playlistExpandable;
            }

            // Keeps the spinner when a recreated activity finds expansion still running.
            if (Audio152728_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info dialog, and both closing paths clear showingTrackInfo so it
        // is not restored. Dialog 3 is the indeterminate progress shown while info is fetched.
        // Cancelling it cancels the task, forgets the item and removes the dialog, so the next
        // showDialog(3) builds a fresh one. The activity caches created dialogs, and
        // onPrepareDialog refills them on each show.
        Dialog result;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                Audio152728.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio152728.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog dlg = new ProgressDialog(this);

                result = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dlg) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            Audio152728.this.removeDialog(3);
                        }
                    }
                });
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Share is pinned as an action; the refresh item stays only when needsRefresh is set, and
        // a spinner requested before the menu existed is shown now.
        final MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshRunning) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entries for the current shuffle and repeat modes
        // are checked.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle entries return handled false, so the superclass also sees them. Repeat entries
        // apply only when a playlist exists. Refresh saves the list position and expands the
        // playlist again.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.refresh:
                saveListPosition();

                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String text = "";

                // The shared text is the service's now-playing text unless it is no-track, plus a
                // remote item's URI; otherwise the screen's current item; otherwise the app name.
                // For example, now-playing "Song" on a remote item gives the listening_to text for
                // "Song", a space and the item's URI.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getListeningText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            ResourceUtils.getName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio152728_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the dialog, refresh and title state that onCreate reads back. The dialog's scroll
        // offset is read from the live view only while the dialog is showing.
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshRunning);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onDestroy() {
        // Cancels a running fetch and drops the service reference before the superclass tears
        // down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2, each section's heading, line and text show only when its field has text,
        // and the title falls back to track_has_no_title. For dialog 3, the info fetch for
        // pendingTrackInfoItem starts here.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = trackInfoTitle;
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }

                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll is applied after the description text has been
                            // laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                // Live streams go to TrackInfoFetcher with a stats callback, unless hasNewHtml is
                // false, in which case empty info is shown at once. Files have their tags read,
                // assets through an AssetFileDescriptor and others by URI.
                if (item.trackType.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;

                        TrackInfoFetcher task = new TrackInfoFetcher(new Audio152728_StatsCallback(this, item));

                        trackInfoTask = task;

                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;

                    // The listener fills the dialog from the tags, and clears the fetch and its caches.
                    TrackInfoTask.Listener listener = new Audio152728_FileTagsListener(this, item);

                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);

                        trackInfoTask = task;

                        try {
                            String assetName = item.uri;
                            // Asset paths are relative to the playlist's folder when one is set.
                            // For example, folder "music" and file "a.mp3" give "music/a.mp3".
                            if (playlist.folder != null && !"".equals(playlist.folder)) {
                                assetName = playlist.folder + "/" + assetName;
                            }

                            AssetFileDescriptor assetFile = getAssets().openFd(assetName);
                            task.execute(assetFile);
                        } catch (IOException e) {
                            // The asset could not be opened. The fetch state is cleared, and on
                            // the main thread the progress dialog is removed, the dialog flag
                            // cleared and a toast shown.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio152728.this.removeDialog(3);

                                        Audio152728.this.showingTrackInfo = false;
                                        String msg = Audio152728.this.getString(R.string.file_name_and_message_format,
                                                item.title, Audio152728.this.getString(R.string.unable_to_read_file));

                                        Toast.makeText(Audio152728.this, msg, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        UrlTrackInfoTask task = new UrlTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item there is nothing to fetch, so the progress dialog is removed and a
                // toast explains it.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio152728.this.removeDialog(3);

                            String msg = Audio152728.this.getString(R.string.track_info_not_available);
                            Toast.makeText(Audio152728.this, msg, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }


    @Override
    public void onDelayedAdLoad() {
        // Loads the ad into the content ad layout again when the superclass signals a delayed
        // load.
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    private void setTotalTime(String timeStr) {
        // The total time view is looked up on first use and kept.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }
}

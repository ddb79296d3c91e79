/*
 * Shows a podcast episode list in a RecyclerView and drives playback and caching through two bound
 * services, an audio service and a cache service. onStart binds both and registers four local
 * broadcast receivers; onStop saves an expandable playlist, cancels the cache sync task, unbinds
 * and unregisters. The playlist is built from resource arrays in onCreate or is loaded and
 * expanded by the playlist manager service, whose broadcasts replace the playlist field and push
 * it to the audio service. Context menu picks are routed by group id with the track index as item
 * id, and ringtone requests pass through a write-settings then storage permission chain held in
 * two fields.
 */
package com.galrivio.aldowaysri;

import android.Manifest;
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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity registers itself as the adapter's click, context menu, playback state and error
 * listener; refreshAdapter passes this for each listener argument when it creates the
 * AudioListAdapter.
 */
public class Podcast23096 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.AudioItemClickListener, AudioListAdapter.AudioContextMenuListener,
    AudioListAdapter.PlaybackStateCallback, AudioListAdapter.PlaybackErrorListener
{
    /**
     * Starts at -1 to mean the name resource has not been looked up; onCreate fills it once
     * through ResourceUtils.getNameResId, and the share paths use it for their fallback text when
     * no track text is available.
     */
    int appNameResId = -1;

    /**
     * Context menu group ids. onContextItemSelected switches on the group id and reads the item id
     * as the playlist index, so every item added to the menu must carry its track index as its
     * item id.
     */
    private static final int RINGTONE_CONTEXT_MENU_GROUP = 1;
    private static final int NOTIFICATION_CONTEXT_MENU_GROUP = 2;
    private static final int ALARM_CONTEXT_MENU_GROUP = 3;
    private static final int SHARE_CONTEXT_MENU_GROUP = 4;
    private static final int DETAILS_CONTEXT_MENU_GROUP = 6;
    /**
     * Cache-related group ids share the same switch; the numbers only need to stay distinct from
     * each other and from the groups above, since two groups with one value would collapse into
     * one case.
     */
    private static final int CACHE_STREAM_AND_PLAY_CONTEXT_MENU_GROUP = 11;
    private static final int CACHE_DOWNLOAD_CONTEXT_MENU_GROUP = 12;
    private static final int CACHE_CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP = 13;
    private static final int CACHE_STREAM_CONTEXT_MENU_GROUP = 14;
    private static final int CACHE_PLAY_CONTEXT_MENU_GROUP = 15;
    private static final int CACHE_PAUSE_CONTEXT_MENU_GROUP = 16;
    private static final int CACHE_STOP_CONTEXT_MENU_GROUP = 17;
    private static final int CACHE_REWIND_CONTEXT_MENU_GROUP = 18;
    private static final int CACHE_DELETE_FROM_CACHE_CONTEXT_MENU_GROUP = 19;

    // Permission request codes; each maps to a ringtone type.
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    /**
     * Each of these codes is stored in permissionRequestCode and handed to requestPermissions, so
     * onRequestPermissionsResult can map it back to the matching RingtoneManager type.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult picks up the pending
     * ringtone request under this code once the user returns from that screen.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Player type passed to the audio service by this activity.
    private static final int PODCAST_PLAYER_TYPE = 2;

    /**
     * Static, so one instance is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

    /**
     * The pending ringtone request survives the permission dialogs and the settings screen in
     * these two fields; -1 in either means none, and every cancel, denial or completed result
     * resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Replaced whenever the playlist manager broadcasts a loaded or expanded list, and swapped for
     * the audio service's own copy on connect when both describe the same playlist.
     */
    private Playlist playlist;
    private AudioCacheController cacheProvider;
    /**
     * Refreshed on every onStart from PodcastPreferences.getDefaultPlayMode, so a changed
     * preference takes effect the next time the screen becomes visible.
     */
    private PlayMode playerType = PlayMode.STREAM;

    /**
     * Inflated in onCreateDialog, filled in onPrepareDialog and read for its scroll offset in
     * onSaveInstanceState; it stays null until the track info dialog has been created once.
     */
    private View trackInfoView;
    /**
     * The track info fields below are written to the saved state and read back in onCreate, so an
     * open info dialog can be rebuilt with the same text and scroll offset after the activity is
     * recreated.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    /**
     * Holds the fetch in flight for the details dialog; a non-null value tells the progress
     * dialog's cancel listener and onDestroy that there is a task to cancel.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because the live-stream fetch error callback writes it; it stores the html passed
     * to the last error, and isNewBadHtml compares a track uri against it before a new fetch
     * starts.
     */
    volatile String lastBadHtml;

    /**
     * Created once and reused by setRepeatMode, so a quick series of repeat-mode taps updates one
     * toast's text instead of stacking several toasts.
     */
    private Toast toast = null;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * True when the resource arrays describe a playlist the manager can expand; it decides whether
     * onStop saves the list and onRestart reloads it, and it is kept in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once the service and playlist are both ready; onCreate sets it
     * false and the service connection and refreshAdapter clear it after use.
     */
    private boolean autoPlayPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it becomes true for expandable
     * playlists and is restored from the saved state.
     */
    private boolean needRefreshAction;
    private boolean retainedForConfigChange;
    /**
     * Remembers that refresh progress should be shown once the refresh menu item exists, because
     * showRefreshAction can run before onCreateOptionsMenu has created the menu.
     */
    private boolean refreshInProgress;

    /**
     * Only the most recent sync task is held here; onStop cancels that one.
     */
    private CacheSyncTask cacheSyncTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The four receivers are registered on this manager in onStart and unregistered in onStop;
     * each null check in onStart keeps a receiver from being registered twice.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private int lastPositionX = -536870913;
    private int lastPositionY = -536870913;

    /**
     * audioBindRequested is set before bindService is called, so a second onStart before the
     * connection arrives does not bind again, and onStop unbinds whenever a bind was requested
     * even if the connection never came.
     */
    private AudioService audioService;
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * The cache service uses the same requested/bound pair; onStop also clears cacheService after
     * unbinding so later code sees the service as gone.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;

    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = false;
    /**
     * Static, so its value is shared across instances of this activity; it gates the download
     * entries in the context menu.
     */
    private static boolean downloadMenuEnabled;
    private boolean shareActionVisible = false;

    /**
     * Last status or error text shown in the title view; it is saved and restored so an error
     * message survives recreation.
     */
    private String statusText;
    /**
     * Set in onCreateOptionsMenu only when the refresh action is kept; showRefreshAction and
     * hideRefreshAction swap its action view and do nothing to it while it is null.
     */
    private MenuItem refreshMenuItem;
    private int toolbarColor;

    private boolean currentTimeVisible = false;
    private TextView titleView;

    /**
     * Created on the thread that builds the activity, which is the main thread, so runnables
     * posted from background fetch callbacks reach the UI on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Captured in onCreate from the default display; -1 means it has not been read.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 when absent; it is used once,
     * either when the audio service connects or in refreshAdapter, and reset to -1 afterwards.
     */
    private int autoPlayTrack = -1;

    /**
     * Defines callbacks for service binding, passed to bindService().
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // Called on bind; it takes the service from the binder, reconciles playlists, starts a
        // cache sync and performs any pending autoplay.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service; the result is checked for null below
            // before any use.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;

            if ((playlist != null) && (audioService != null))
            {
                // If the audio service already has this playlist, use its copy.
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service already holding a non-empty list keeps it unless it is this same
                // playlist, in which case the activity adopts the service's copy so the shown
                // current track and player state match what is playing; a different non-empty list
                // is left untouched.
                if ((currentPlaylist != null) && (currentPlaylist.size() != 0))
                {
                    if (playlist.isSamePlaylist(currentPlaylist))
                    {
                        playlist = currentPlaylist;
                        audioService.playerType = PODCAST_PLAYER_TYPE;
                        audioService.setCacheEnabled(true);

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        // The adapter is pointed at the adopted copy so its rows show the
                        // service's current index and state.
                        if (adapter != null) adapter.setPlaylist(currentPlaylist);
                    }
                }

                // Otherwise set current playlist in audio service.
                else
                {
                    // Reached when the service has no list or an empty one; this playlist then
                    // becomes the service's list with podcast player type and caching on.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PODCAST_PLAYER_TYPE;
                    audioService.setCacheEnabled(true);
                }

                // Resyncs cache states now that the playlist the service holds is settled.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) cacheSyncTask.execute(new Void[0]);

                // An explicit launch track wins over the pending flag, and both are cleared so a
                // later reconnect does not start playback again; launched with AutoPlayTrack 3,
                // playTrack(3) runs and autoPlayTrack returns to -1.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
            // item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioBindRequested stays true, so onStart does not
            // bind again and onStop still unbinds.
            audioBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Same binder pattern as the audio connection; cacheService is used directly below, so
            // the binder must hold a live service here.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The shared cache file is set before this activity's cache file is loaded into it;
            // onStart runs the same pair when the service is already bound, and the LOADED
            // receiver reacts to either name by resyncing.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast23096_cache.dat");

            // Caching is enabled in the audio service only while it plays this playlist, so
            // another screen's list keeps its own setting.
            if ((audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist()))
            {
                audioService.setCacheEnabled(true);
            }

            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setCacheProvider(cacheService);

            // Sync cache with current playlist and audio service state.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) cacheSyncTask.execute(new Void[0]);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Rows stop reading cache state from the disconnected service; the adapter is given
            // null as its provider.
            cacheBound = false;
            cacheProvider = null;

            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setCacheProvider(null);
        }
    };

    /**
     * Each run shows or hides the current-time view according to the flag and then flips the flag,
     * so successive runs alternate visible and invisible.
     */
    private BlinkController timeBlinker = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility((currentTimeVisible ? View.VISIBLE : View.INVISIBLE));
                currentTimeVisible = !currentTimeVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing.
    private Runnable positionUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Reads the position straight from the service; -1 is shown as "0:00", any other value
            // goes through TimeFormat.formatTime and also sets the seek bar.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    String timeText = (position != -1) ? TimeFormat.formatTime(position) : "0:00";
                    seekBar.setProgress(position);

                    // The time view is looked up lazily and cached, and the update is skipped
                    // while the view is missing.
                    if (currentTimeView == null)
                        currentTimeView = findViewById(R.id.time_current);

                    if (currentTimeView != null)
                        currentTimeView.setText(timeText);

                    // Reposts itself one second later only while the service reports playing, so
                    // the loop stops on pause or stop and must be posted again to restart.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(Podcast23096.this.positionUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Wraps the play intent in a service PendingIntent with flags 0; callers pass a fresh request
     * code from IdGenerator, because PendingIntent matching ignores extras and two tracks with one
     * code would share one pending intent.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String tickerText, int requestCode)
    {
        Intent playIntent = createPlayIntent(context, playlist, trackIndex, tickerText);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds a PLAY intent aimed at AudioService carrying track index, podcast player type,
     * playlist id when a playlist is given, the manager prefix and the title when it is non-empty,
     * plus a pending load intent for the playlist file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String tickerText)
    {
        Intent playIntent = new Intent("com.galrivio.aldowaysri.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.galrivio.aldowaysri.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.galrivio.aldowaysri.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);

        if (playlist != null)
            playIntent.putExtra("com.galrivio.aldowaysri.extra.PLAYLIST_ID", playlist.id);

        playIntent.putExtra("com.galrivio.aldowaysri.extra.PLAYLIST_MANAGER_PREFIX", Podcast23096_PlaylistManager.getPrefix());

        if ((tickerText != null) && (!tickerText.isEmpty()))
            playIntent.putExtra("com.galrivio.aldowaysri.extra.TITLE", tickerText);

        Intent loadIntent = Podcast23096_PlaylistManager.createLoadIntent(context, "Podcast23096_playlist.json");
        // A new request code per call keeps this load PendingIntent from matching an earlier one
        // with the same intent, which flags 0 would otherwise return unchanged.
        PendingIntent playlistLoadIntent = PendingIntent.getService(context,
            IdGenerator.next(), loadIntent, 0);

        playIntent.putExtra("com.galrivio.aldowaysri.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

        return playIntent;
    }

    /**
     * Builds the share text as "title (artist, album, date) uri" inside the listening_to string,
     * leaving out empty parts; for example title "Intro", artist "Sam", album "Talks", no year and
     * uri "a.mp3" give "Intro (Sam, Talks) a.mp3".
     */
    private String buildListeningText(AudioItem audioItem)
    {
        String textToShare = "";
        if (audioItem != null)
        {
            if ((audioItem.title != null) && (audioItem.title.length() > 0))
            {
                textToShare = audioItem.title;

                String shareArtistTitle;
                String shareArtistName = audioItem.artist;
                String shareAlbumTitle = audioItem.album;
                String shareYearString = audioItem.year;

                boolean haveArtistName = ((shareArtistName != null) && (shareArtistName.length() > 0));
                boolean haveAlbumTitle = ((shareAlbumTitle != null) && (shareAlbumTitle.length() > 0));
                boolean haveYear = ((shareYearString != null) && (shareYearString.length() > 0));

                // The parenthesis is opened only when at least one of artist, album or year is
                // present; a title with none of them yields "title uri" with no brackets.
                if (haveArtistName || haveAlbumTitle || haveYear)
                {
                    shareArtistTitle = textToShare + " (";

                    // Artist comes first, then album and date each after a comma; without an
                    // artist the album leads, and with neither the date stands alone inside the
                    // brackets.
                    if (haveArtistName)
                    {
                        shareArtistTitle += shareArtistName;
                        if (haveAlbumTitle)
                            shareArtistTitle += ", " + shareAlbumTitle;

                        if (haveYear)
                        {
                            // The year string goes through DateParser and is shown as an
                            // abbreviated date in the device locale via DateUtils, not as the raw
                            // text.
                            Date shareDate = DateParser.parse(shareYearString);
                            shareArtistTitle += ", " + DateUtils.formatDateTime(this, shareDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (haveAlbumTitle)
                    {
                        shareArtistTitle += shareAlbumTitle;
                        if (haveYear)
                        {
                            Date shareDate = DateParser.parse(shareYearString);
                            shareArtistTitle += ", " + DateUtils.formatDateTime(this, shareDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (haveYear)
                    {
                        Date shareDate = DateParser.parse(shareYearString);
                        shareArtistTitle += DateUtils.formatDateTime(this, shareDate.getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    shareArtistTitle += ")";
                    textToShare = shareArtistTitle;
                }

                // The uri always follows a titled item after one space.
                if (textToShare.length() > 0) textToShare += " ";
                textToShare += audioItem.uri;
            }

            else if ((audioItem.uri != null) && (audioItem.uri.length() > 0))
            {
                // Untitled items show just the underlying file.
                textToShare = audioItem.uri;
            }
        }

        // Even a null item or one with neither title nor uri still goes through listening_to, with
        // an empty argument.
        return getString(R.string.listening_to, textToShare);
    }

    /**
     * Stores the pending request, then takes one of three paths: permission held means act now and
     * clear; a rationale shows an explanation dialog whose OK asks for the permission; otherwise
     * the permission is requested at once and onRequestPermissionsResult finishes the job.
     */
    private void checkStoragePermissionThenSet(int requestCode, int trackIndex)
    {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Reads the stored code from the field, since this listener
                                    // runs later from the dialog; the system then returns it to
                                    // onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(Podcast23096.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                    break;

                                // Cancel and any other button drop the pending request, so a later
                                // result cannot act on a stale track index.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    permissionTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                        }
                    });
            }

            else
            {
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }

        // Permission already granted.
        else
        {
            // Maps the request code to its RingtoneManager type; an unknown code sets nothing, yet
            // the pending fields are still cleared below.
            switch (requestCode)
            {
                case RINGTONE_PERMISSION_REQUEST:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_PERMISSION_REQUEST:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_PERMISSION_REQUEST:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file with a maximum age; the
     * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * starts expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs)
    {
        final Intent playlistLoadIntent = new Intent("com.galrivio.aldowaysri.Podcast23096.PlaylistManager.action.LOAD",
            null, this, Podcast23096_PlaylistManager.class);

        playlistLoadIntent.putExtra("com.galrivio.aldowaysri.PlaylistManager.extra.FILENAME",
            "Podcast23096_playlist.json");

        playlistLoadIntent.putExtra("com.galrivio.aldowaysri.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMilliSecs);

        startService(playlistLoadIntent);
    }

    /**
     * Clears the task and item at once so the progress dialog's cancel listener and
     * onSaveInstanceState no longer treat a fetch as running, then posts the dialog work to the
     * handler, since fetch callbacks may arrive off the main thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next details
                    // request creates and prepares a fresh one.
                    removeDialog(Dialog_GettingTrackInfo);

                    String metaTitle;
                    String metaData = "";

                    // If we have track info.
                    if ((trackInfo != null) && (trackInfo != TrackInfo.empty()))
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        // A song title from the stream is placed under the item title after a
                        // blank line; with no song title only the item title is shown.
                        if (trackInfo.getSongTitle().length() > 0)
                            metaTitle = audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        else
                            metaTitle = audioItem.title;

                        // A non-zero status reads as online; the lines that follow list listeners,
                        // peak, maximum and bitrate, each after a line separator except the last.
                        int statusTextID = (trackInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        metaData = getString(statusTextID) + lineSeparator;
                        metaData += getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator;
                        metaData += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator;
                        metaData += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator;
                        metaData += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else
                        metaTitle = audioItem.title;

                    // Artist, album and year are set empty so onPrepareDialog hides those rows;
                    // only title, stream statistics and description appear.
                    trackInfoTitle = metaTitle;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // An empty string here hides the statistics section, which is what happens
                    // when the fetch returned the empty track info.
                    trackInfoShoutcast = metaData;
                    trackInfoDescription = audioItem.description;
                    // The scroll offset is reset so a newly opened dialog starts at the top; a
                    // saved offset applies only when the dialog is rebuilt after recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Dialog_TrackInfo);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, then stores its enum name under
     * REPEAT_MODE; commit writes synchronously on this thread.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences appPrefs = getSharedPreferences("com.galrivio.aldowaysri.SoundBoardActivity", MODE_PRIVATE);
        if (appPrefs != null)
        {
            SharedPreferences.Editor prefsEditor = appPrefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        // A null or empty text skips the toast; the options menu passes null, so its repeat items
        // change the mode silently.
        if ((toastText != null) && (toastText.length() > 0))
        {
            if ((toastText != null) && (toastText.length() > 0))
            {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

                if (toast != null)
                {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * One listener serves both buttons, and callers tell them apart by the which argument; the
     * cancel listener covers back presses and taps outside.
     */
    private void showPermissionDialog(String message,
        DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).
            setPositiveButton(android.R.string.ok, okClickListener).
            setNegativeButton(android.R.string.cancel, okClickListener).
            setOnCancelListener(cancelListener);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * True for a non-null value that differs from the last stored error html; a null value always
     * gives false.
     */
    private boolean isNewBadHtml(String html)
    {
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    /**
     * Stores the pending request and explains why the settings access is needed; OK opens the
     * system write-settings screen and the result returns to onActivityResult under
     * REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package name is written out here, so it has to match the installed
                        // package for the settings screen to open on this app.
                        settingsIntent.setData(Uri.parse("package:com.galrivio.aldowaysri"));
                        startActivityForResult(settingsIntent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Keeps the text for onSaveInstanceState and shows it in the track title view, which is looked
     * up again after playTrack or onStop have cleared the cached reference.
     */
    private void setStatusText(String status)
    {
        statusText = status;

        if (titleView == null) titleView = findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(status);
    }

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog;
     * Dialog_GettingTrackInfo also starts the info fetch when prepared.
     */
    private static final int Dialog_TrackInfo = 2;
    private static final int Dialog_GettingTrackInfo = 3;

    // Called when a list item is clicked.
    @Override
    public final void onAudioItemClick(int itemIndex)
    {
        // Negative indexes are ignored; any other index opens the episode screen with that index.
        if (itemIndex < 0)
            return;

        Intent intent = new Intent(this, Podcast23096_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", itemIndex);
        // The episode screen gets the playlist through the manager's static current playlist, so
        // it must be set before the launch.
        Podcast23096_PlaylistManager.setCurrentPlaylist(playlist);
        // The launch is handed to AdHelper.showInterstitial wrapped in an ActivityLauncher instead
        // of calling startActivity directly.
        AdHelper.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    // This is called for Podcast item context menu.
    @Override
    public final void onCreateAudioContextMenu(ContextMenu menu, int itemIndex)
    {
        // Nothing is added for a missing playlist or an out-of-range index; otherwise the header
        // shows the item title or a generic title.
        if ((playlist == null) || (!playlist.isValidIndex(itemIndex))) return;

        AudioItem audioItem = playlist.getItem(itemIndex);
        if (audioItem != null)
            menu.setHeaderTitle(audioItem.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);


        // All playback and cache entries need the bound cache service; without it only the share
        // entry can appear.
        if (cacheService != null)
        {
            // Remote items not yet downloaded take the streaming branch; null, non-remote, local
            // or already downloaded items take the play branch below.
            boolean supportStream = true;
            if ((audioItem == null) || (!audioItem.isRemote()) || audioItem.isLocal() ||
                (cacheService.isDownloaded(audioItem.uri)))
            {
                supportStream = false;
            }

            if (supportStream)
            {
                // The download entries need the static flag and canDownloadFromUri; "download and
                // play" is hidden while the item is streaming, and plain download is offered
                // whenever downloading is allowed.
                if (downloadMenuEnabled)
                {
                    boolean download = canDownloadFromUri(audioItem.uri);

                    if (download)
                    {
                        if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING)
                            menu.add(CACHE_STREAM_AND_PLAY_CONTEXT_MENU_GROUP, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(CACHE_DOWNLOAD_CONTEXT_MENU_GROUP, itemIndex, 0, R.string.audio_context_menu_download);
                    }
                }

                boolean downloading = false;
                // audioItem is non-null here because a null item cannot reach the streaming
                // branch.
                String audioFile = audioItem.uri;
                if ((cacheService != null) && (cacheService.getStatus(audioFile) == CacheItem.CacheState.DOWNLOADING))
                    downloading = true;

                if (downloading)
                    menu.add(CACHE_CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP, itemIndex, 0, R.string.audio_context_menu_cancel_download);

                // Stream is offered for every state except streaming, downloading, downloaded and
                // playing; a paused or stopped item, for example, still gets the entry.
                boolean stream = false;
                String streamFile = audioItem.uri;
                if (cacheService != null)
                {
                    CacheItem.CacheState streamState = cacheService.getStatus(streamFile);
                    if ((streamState != CacheItem.CacheState.STREAMING) &&
                        (streamState != CacheItem.CacheState.DOWNLOADING) && (streamState != CacheItem.CacheState.DOWNLOADED) &&
                        (streamState != CacheItem.CacheState.PLAYING))
                    {
                        stream = true;
                    }
                }

                if (stream)
                    menu.add(CACHE_STREAM_CONTEXT_MENU_GROUP, itemIndex, 0, R.string.audio_context_menu_stream);

                // A track counts as selected only when the service holds this playlist and the
                // index is this playlist's current one.
                boolean isCurrentPlaylist = ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean isSelectedTrack = (isCurrentPlaylist && playlist.isCurrentIndex(itemIndex));

                if (isSelectedTrack && audioService.isPlaying())
                    menu.add(CACHE_PAUSE_CONTEXT_MENU_GROUP, itemIndex, 0, R.string.audio_context_menu_pause);

                // Stop appears for the selected track while playing or paused, and rewind there
                // needs a service position above zero; other tracks get rewind when their stored
                // cache progress is above zero.
                if (isSelectedTrack && (audioService.isPlaying() || audioService.isPaused()))
                {
                    menu.add(CACHE_STOP_CONTEXT_MENU_GROUP, itemIndex, 0, R.string.audio_context_menu_stop);

                    if ((audioService != null) && (audioService.getPosition() > 0))
                        menu.add(CACHE_REWIND_CONTEXT_MENU_GROUP, itemIndex, 0, R.string.audio_context_menu_rewind);
                }
                else
                {
                    int seekPosition = cacheService.getProgress(audioItem.uri);
                    if (seekPosition > 0)
                        menu.add(CACHE_REWIND_CONTEXT_MENU_GROUP, itemIndex, 0, R.string.audio_context_menu_rewind);
                }
            }
            else
            {
                boolean isCurrentPlaylist = ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean isSelectedTrack = (isCurrentPlaylist && playlist.isCurrentIndex(itemIndex));

                // In this branch the state comes from the playlist's playerState field rather than
                // the service, so it is only as fresh as the playlist's copy.
                AudioService.PlayerState playerState = playlist.playerState;
                boolean isPlaying = (isSelectedTrack && (playerState == AudioService.PlayerState.Playing));

                // Play is offered unless this is the selected track and the playlist state is
                // Playing.
                if ((!isPlaying) || (isSelectedTrack == false))
                    menu.add(CACHE_PLAY_CONTEXT_MENU_GROUP, itemIndex, 0, R.string.audio_context_menu_play);

                if (isSelectedTrack)
                {
                    // Pause is offered while playing or preparing, and stop for any state except
                    // Stopped.
                    if ((playerState == AudioService.PlayerState.Playing) || (playerState == AudioService.PlayerState.Preparing))
                        menu.add(CACHE_PAUSE_CONTEXT_MENU_GROUP, itemIndex, 0, R.string.audio_context_menu_pause);

                    if (playerState != AudioService.PlayerState.Stopped)
                        menu.add(CACHE_STOP_CONTEXT_MENU_GROUP, itemIndex, 0,R.string.audio_context_menu_stop);

                    if ((audioService != null) && (audioService.getPosition() > 0))
                        menu.add(CACHE_REWIND_CONTEXT_MENU_GROUP, itemIndex, 0, R.string.audio_context_menu_rewind);
                }
                else
                {
                    int seekPosition = cacheService.getProgress(audioItem.uri);
                    if (seekPosition > 0)
                        menu.add(CACHE_REWIND_CONTEXT_MENU_GROUP, itemIndex, 0, R.string.audio_context_menu_rewind);
                }

                // Delete appears only for items the cache reports as downloaded.
                boolean deleteFromCache = false;
                if ((audioItem != null) && (cacheService.isDownloaded(audioItem.uri)))
                    deleteFromCache = true;

                if (deleteFromCache)
                    menu.add(CACHE_DELETE_FROM_CACHE_CONTEXT_MENU_GROUP, itemIndex, 0, R.string.audio_context_menu_delete);
            }
        }

        if (shareMenuEnabled)
            menu.add(SHARE_CONTEXT_MENU_GROUP, itemIndex, 0, R.string.audio_context_menu_share);
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int viewID = v.getId();
            if (viewID == R.id.play)
            {
                // Pushes this playlist into the service and sends a play intent for the current
                // index, or 0 without a playlist; startService delivers it to the running service.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PODCAST_PLAYER_TYPE;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.galrivio.aldowaysri.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galrivio.aldowaysri.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }

            else if (viewID == R.id.pause)
            {
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (viewID == R.id.stop)
            {
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (viewID == R.id.prev)
            {
                // When the service is on this playlist the step is delegated to it; otherwise only
                // the local index moves and the rows are redrawn; with no playlist a toast is
                // shown.
                if (isPlayingThisPlaylist())
                {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            else if (viewID == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Manual advance mode is passed for user-driven steps.
                    playlist.next(Playlist.AdvanceMode.MANUAL);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            else if (viewID == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String shuffleChangeText = "";
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    shuffleChangeText = getString(R.string.audio_shuffle_is_off);
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    shuffleChangeText = getString(R.string.audio_shuffle_is_on);
                }
            }

            else if (viewID == R.id.indicator_repeat)
            {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF with a toast; a
                // missing playlist is treated as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                String repeatChangeText = "";
                switch (repeatMode)
                {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        repeatChangeText = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, repeatChangeText);
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        repeatChangeText = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, repeatChangeText);
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        repeatChangeText = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, repeatChangeText);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sets the playlist index, then resolves the item through the adapter; without an adapter or
     * item nothing is sent to the service, though the index has already moved.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem audioItem = ((adapter != null) ? adapter.getItem(trackIndex) : null);
        if ((audioItem != null) && (audioService != null))
        {
            // The service is set to this playlist, podcast player type and caching before each
            // play, so a list left there by another screen is replaced.
            audioService.setPlaylist(playlist);
            audioService.playerType = PODCAST_PLAYER_TYPE;
            audioService.setCacheEnabled(true);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galrivio.aldowaysri.extra.TRACK_INDEX", trackIndex);

            // The stored cache progress is sent as the start position when it is zero or more; for
            // example a stored 90000 becomes SEEK_TO 90000, while a negative value leaves the
            // extra out.
            if (cacheService != null)
            {
                int seekPosition = cacheService.getProgress(audioItem.uri);
                if (seekPosition >= 0)
                    intent.putExtra("com.galrivio.aldowaysri.extra.SEEK_TO", seekPosition);
            }

            startService(intent);

            // The title view reference is dropped so setStatusText looks it up again.
            titleView = null;

            // Bind to the audio service if not already.
            if (!audioBound)
            {
                // Binding with the same play intent brings the connection back if it was lost, and
                // the requested flag lets onStop unbind it.
                audioBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order external storage, playlist, index, live stream and telephony, with a toast
     * for each failure, then hands the item, its folder and the type to SetRingtoneService.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName((ringtoneType))),
                Toast.LENGTH_LONG).show();

            return;
        }

        if (playlist != null)
        {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(itemIndex))
                audioItem = playlist.getItem(itemIndex);

            if (audioItem != null)
            {
                if (audioItem.trackType.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();

                    return;
                }

                // Only the phone ringtone needs telephony; notification and alarm sounds can still
                // be set on a device without it.
                if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent setMediaIntent = new Intent(this, SetRingtoneService.class);
                setMediaIntent.putExtra("com.galrivio.aldowaysri.SetRingtoneService.AUDIO_ITEM", audioItem);
                setMediaIntent.putExtra("com.galrivio.aldowaysri.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setMediaIntent.putExtra("com.galrivio.aldowaysri.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(setMediaIntent);
            }

            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display string; any other type throws
     * IllegalArgumentException, so callers must pass one of these three constants.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int typeTitleID;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeTitleID = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeTitleID = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeTitleID = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(typeTitleID);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index set when the menu was built; -1 falls through to the
        // superclass.
        int itemIndex = item.getItemId();
        if (itemIndex == -1)
            return (super.onContextItemSelected(item));

        AudioItem audioItem = null;
        switch (item.getGroupId())
        {
            // Remote, non-live items are downloaded with autoplay; the play PendingIntent gets its
            // own request code so it is not confused with one for another track.
            case CACHE_STREAM_AND_PLAY_CONTEXT_MENU_GROUP:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(itemIndex);
                    if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.trackType.isLiveStream()))
                    {
                        int requestId = IdGenerator.next();
                        PendingIntent playPendingIntent = createPlayPendingIntent(this, playlist, itemIndex, audioItem.title, requestId);
                        if (playPendingIntent != null)
                        {
                            // With the cache service bound the download starts directly; otherwise
                            // the same request goes out as a DOWNLOAD intent through startService,
                            // carrying the autoplay flag and intent as extras.
                            if (cacheService != null)
                                cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);

                            else
                            {
                                // The application context is used for this intent, as for the
                                // other cache intents in this method.
                                Intent downloadIntent = new Intent("com.galrivio.aldowaysri.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galrivio.aldowaysri.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.galrivio.aldowaysri.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.galrivio.aldowaysri.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }

                break;

            // Same remote, non-live check as above, but without autoplay.
            case CACHE_DOWNLOAD_CONTEXT_MENU_GROUP:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(itemIndex);
                    if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.trackType.isLiveStream()))
                    {
                        if (cacheService != null)
                            cacheService.download(audioItem.uri, false);

                        else
                        {
                            Intent cacheIntent = new Intent("com.galrivio.aldowaysri.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.galrivio.aldowaysri.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.galrivio.aldowaysri.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }

                break;

            // Cancel works only while the cache service is bound; there is no intent fallback
            // here.
            case CACHE_CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP:
                if ((playlist != null) && (cacheService != null))
                {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }

                break;

            // Stream and play both call playTrack; the only difference is which menu item the user
            // picked.
            case CACHE_STREAM_CONTEXT_MENU_GROUP:
            case CACHE_PLAY_CONTEXT_MENU_GROUP:
                playTrack(itemIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case CACHE_PAUSE_CONTEXT_MENU_GROUP:
            {
                // Pause, stop and rewind each act only on the service's current track of this
                // playlist; another track's pick changes nothing in the service.
                if ((audioService != null) && (playlist != null))
                {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isSelectedTrack = (isCurrentPlaylist && playlist.isCurrentIndex(itemIndex));

                    if (isSelectedTrack)
                    {
                        audioService.playerType = PODCAST_PLAYER_TYPE;
                        audioService.setCacheEnabled(true);
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;

            case CACHE_STOP_CONTEXT_MENU_GROUP:
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isSelectedTrack = (isCurrentPlaylist && playlist.isCurrentIndex(itemIndex));

                    if (isSelectedTrack)
                    {
                        audioService.playerType = PODCAST_PLAYER_TYPE;
                        audioService.setCacheEnabled(true);
                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;

            case CACHE_REWIND_CONTEXT_MENU_GROUP:
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isSelectedTrack = (isCurrentPlaylist && playlist.isCurrentIndex(itemIndex));
                    boolean statusChanged = false;

                    // For the current track the service seeks to 0 and the stored progress is
                    // zeroed; for any other track only the stored progress is zeroed, so that
                    // track's next play starts from 0.
                    if (isSelectedTrack)
                    {
                        audioService.playerType = PODCAST_PLAYER_TYPE;
                        audioService.setCacheEnabled(true);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getItemUri(itemIndex), 0);

                        statusChanged = true;
                    }

                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getItemUri(itemIndex), 0);
                        statusChanged = true;
                    }

                    // Rows are redrawn only after a change, so the rewind entry and progress
                    // display update.
                    if (statusChanged)
                    {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

            case CACHE_DELETE_FROM_CACHE_CONTEXT_MENU_GROUP:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                            cacheService.deleteCache(audioItem.uri);

                        else
                        {
                            Intent cacheIntent = new Intent("com.galrivio.aldowaysri.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.galrivio.aldowaysri.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }

                break;

            case RINGTONE_CONTEXT_MENU_GROUP:
                if (ringtoneMenuEnabled)
                {
                    // Settings write access is checked first and storage permission second;
                    // without write access the chain starts at the settings dialog and continues
                    // in onActivityResult.
                    if (canWriteSettings())
                        checkStoragePermissionThenSet(RINGTONE_PERMISSION_REQUEST, itemIndex);

                    else
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, itemIndex);
                }
                break;

            case NOTIFICATION_CONTEXT_MENU_GROUP:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                        checkStoragePermissionThenSet(NOTIFICATION_PERMISSION_REQUEST, itemIndex);
                    else
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, itemIndex);
                }
                break;

            case ALARM_CONTEXT_MENU_GROUP:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                        checkStoragePermissionThenSet(ALARM_PERMISSION_REQUEST, itemIndex);
                    else
                        requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, itemIndex);
                }
                break;

            case DETAILS_CONTEXT_MENU_GROUP:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        // The item is stored before showDialog because onPrepareDialog for the
                        // progress dialog reads trackInfoItem to start the fetch.
                        trackInfoItem = audioItem;
                        showDialog(Dialog_GettingTrackInfo);
                    }
                }
                break;

            case SHARE_CONTEXT_MENU_GROUP:
                if (shareMenuEnabled)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            // The listening text is used as built; the app-name text replaces it
                            // only when it comes back empty.
                            String textToShare = buildListeningText(audioItem);
                            if (textToShare.length() == 0)
                                textToShare = getString(R.string.listening_to, ResourceUtils.getName(this, appNameResId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, even when a null playlist or item meant nothing was
        // done.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // On return from the settings screen the pending ringtone request continues to the storage
        // check only when write access is now granted and both pending fields are set; otherwise
        // the request is dropped.
        switch (requestCode)
        {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    if ((permissionRequestCode != -1) && (permissionTrackIndex != -1))
                        checkStoragePermissionThenSet(permissionRequestCode, permissionTrackIndex);
                }
                else
                {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }

                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The layout must be in place once super.onCreate returns, because R.id.recycler is looked
        // up right after and recyclerView is used without null checks throughout.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast23096_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name as not looked up yet.
        if (appNameResId == -1)
            appNameResId = ResourceUtils.getNameResId(this);

        boolean restoringTrackInfo = false;
        if (savedInstanceState != null)
        {
            // The info dialog counts as restoring when it was showing or when a fetch was in
            // progress, which the saved GettingTrackInfo item shows.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            showingTrackInfo = restoringTrackInfo;
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);

            // The refresh flags come back from the saved state so the refresh item and its
            // progress can reappear before the manager reports again.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();
        if (launchIntent != null)
        {
            // Read here but consumed later, either when the audio service connects or in
            // refreshAdapter.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // See if manager is still loading playlist.
        if (!Podcast23096_PlaylistManager.isLoading(this))
        {
            // If can refresh then load playlist file and refresh it in background.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast23096_track_types,
                R.array.Podcast23096_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // A showing or restoring info dialog passes a maximum age of 0; otherwise one day,
                // that is 86,400,000 milliseconds, is passed to the manager with the load request.
                long maxAgeMs = ((showingTrackInfo || restoringTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS);
                loadPlaylist(maxAgeMs);
            }

            // Initialize static list.
            else
            {
                // Uses the same playlist id that expandPlaylist uses for its template.
                Playlist.PlaylistBuilder listBuilder = new Playlist.PlaylistBuilder(this);
                listBuilder.id = "Podcast23096/podcast_playlist_2";

                Playlist.PlaylistBuilder trackBuilder = listBuilder.addTracksFromResources(this, R.array.Podcast23096_track_files,
                    R.array.Podcast23096_track_titles, R.array.Podcast23096_track_descriptions,
                    R.array.Podcast23096_track_types);
                trackBuilder.type = Playlist.Type.MANUAL;
                // At this point in onCreate neither the playlist nor the service exists yet, so
                // getShuffleMode yields SEQUENTIAL.
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.activityClassName = "com.galrivio.aldowaysri.Podcast23096_Episode";
                playlist = trackBuilder.build();

                // The adapter is created here with a null cache service; the cache connection sets
                // the provider later.
                refreshAdapter();
            }
        }

        // Manager is loading playlist.
        else
        {
            // Only a fresh start computes the expandable flags here; after recreation the saved
            // values read above are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast23096_track_types, R.array.Podcast23096_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Called before the options menu exists, so it only sets refreshInProgress, which
            // onCreateOptionsMenu later turns into visible progress.
            if (Podcast23096_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Try to load ads into layout.
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));

        // The default display's rotation is read once here.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case Dialog_TrackInfo:
                // The info view is inflated anew each time this dialog is created, and the same
                // view is then filled by onPrepareDialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this);
                dialog = trackInfoBuilder.
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i)
                        {
                            // OK and cancel both clear the showing flag so a recreated activity
                            // does not reopen the dialog.
                            showingTrackInfo = false;

                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener(){
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    }).
                    create();

                break;

            case Dialog_GettingTrackInfo:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // The listener only acts when a fetch task exists; it cancels the task
                        // with interruption, clears the item and removes the dialog so the next
                        // request starts afresh.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(Dialog_GettingTrackInfo);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share item is pinned to the action bar with its icon when visible and removed from
        // the menu otherwise.
        if (shareActionVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        // With the refresh action kept, the item reference is captured and any pending progress is
        // applied now that the item exists.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass three-argument overload finishes the menu with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Try again to load ads into layout.
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Cancels a running info fetch so its callback does not post dialogs after destruction;
        // unbinding itself is left to onStop.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.repeat_mode_single:
                // The options-menu repeat entries need a playlist and pass null text, so they
                // change the mode without a toast.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            }
            break;

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            break;

            case R.id.share:
                String textToShare = "";

                // The service's now-playing text is preferred unless it equals the no_track
                // string; the current item's uri is appended after a space.
                if ((audioService != null) && (audioService.hasCurrentTrack()))
                {
                    String artistTitle = audioService.getNowPlayingText();
                    if ((artistTitle != null) && (artistTitle.length() > 0) &&
                        (!artistTitle.equals(getString(R.string.no_track))))
                    {
                        textToShare = getString(R.string.listening_to, artistTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        if (textToShare.length() > 0)
                            textToShare += " ";
                        textToShare += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    textToShare = buildListeningText(playlist.getCurrentItem());

                // Share always sends some text. The fallback names the app.
                if (textToShare.length() == 0)
                    textToShare = getString(R.string.listening_to, ResourceUtils.getName(this, appNameResId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(intent);

                handled = true;
                break;

            case R.id.goto_current_track:
                Intent currentTrackIntent = null;

                if ((playlist != null) && (audioService != null))
                {
                    // Uses the same test as onPrepareOptionsMenu, so the toast appears only when
                    // the item was tapped before the menu was refreshed.
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if ((isCurrentPlaylist) && (currentIndex != -1))
                    {
                        currentTrackIntent = new Intent(this, Podcast23096_Episode.class);
                        currentTrackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        currentTrackIntent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast23096_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }

                if (currentTrackIntent != null)
                    startActivity(currentTrackIntent);
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding so refreshAdapter can restore it
                // when the expanded list arrives.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.preferences:
                Intent prefIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefIntent);
                handled = true;
                break;

            default:
                break;
        }

        // Unhandled items go to the superclass.
        return (handled || (super.onOptionsItemSelected(item)));
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The first fully visible row is saved on every pause so refreshAdapter can restore it.
        saveScrollPosition();
        // Cleared here and set again in onRetainCustomNonConfigurationInstance.
        retainedForConfigChange = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case Dialog_TrackInfo:
                // Each section follows the same rule: non-empty text shows its heading, divider
                // and text, and empty or null text hides all three with GONE.
                if ((showingTrackInfo) && (trackInfoView != null))
                {
                    // Display a placeholder instead of showing nothing.
                    TextView infoText = trackInfoView.findViewById(R.id.title_text);
                    if (infoText != null)
                    {
                        // An empty title shows the track_has_no_title string instead of a blank
                        // line.
                        String titleText = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title);

                        infoText.setText(titleText);
                    }

                    View trackArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View trackArtistLine = trackInfoView.findViewById(R.id.artist_line);
                    infoText = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (trackArtistHeading != null) trackArtistHeading.setVisibility(View.VISIBLE);
                        if (trackArtistLine != null) trackArtistLine.setVisibility(View.VISIBLE);
                        if (infoText != null)
                        {
                            infoText.setText(trackInfoArtist);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (trackArtistHeading != null) trackArtistHeading.setVisibility(View.GONE);
                        if (trackArtistLine != null) trackArtistLine.setVisibility(View.GONE);
                        if (infoText != null) infoText.setVisibility(View.GONE);
                    }

                    View trackAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View trackAlbumLine = trackInfoView.findViewById(R.id.album_line);
                    infoText = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (trackAlbumHeading != null) trackAlbumHeading.setVisibility(View.VISIBLE);
                        if (trackAlbumLine != null) trackAlbumLine.setVisibility(View.VISIBLE);
                        if (infoText != null)
                        {
                            infoText.setText(trackInfoAlbum);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (trackAlbumHeading != null) trackAlbumHeading.setVisibility(View.GONE);
                        if (trackAlbumLine != null) trackAlbumLine.setVisibility(View.GONE);
                        if (infoText != null) infoText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    infoText = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (infoText != null)
                        {
                            infoText.setText(trackInfoYear);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (infoText != null) infoText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (infoText != null)
                        {
                            infoText.setText(trackInfoShoutcast);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (infoText != null) infoText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    infoText = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (infoText != null)
                        {
                            infoText.setText(trackInfoDescription);
                            infoText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the dialog's views are
                                // laid out; scrolling before layout would have no content height
                                // to move into.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (infoText != null) infoText.setVisibility(View.GONE);
                    }
                }

                break;

            case Dialog_GettingTrackInfo:
            {
                // Live streams go to TrackInfoFetcher unless their uri equals the stored error
                // html, in which case empty info is shown at once; other tracks use an asset or
                // url reader.
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null)
                {
                    if (audioItem.trackType.isLiveStream())
                    {
                        if (isNewBadHtml(audioItem.uri))
                        {
                            trackInfoItem = audioItem;
                            TrackInfoFetcher.LoadCallback callback =
                                new TrackInfoFetcher.LoadCallback()
                                {
                                    public void onTrackInfoLoaded(TrackInfo trackInfo)
                                    {
                                        showTrackInfo(audioItem, trackInfo);
                                    }

                                    public void onTrackInfoError(String html, int error)
                                    {
                                        // The html from the failed fetch is stored before the
                                        // empty info is shown.
                                        lastBadHtml = html;
                                        showTrackInfo(audioItem, TrackInfo.empty());
                                    }
                                };

                            TrackInfoFetcher fetcher = new TrackInfoFetcher(callback);

                            trackInfoTask = fetcher;
                            fetcher.execute(new String[] { audioItem.uri });
                        }
                        else
                            showTrackInfo(audioItem, TrackInfo.empty());
                    }
                    else
                    {
                        trackInfoItem = audioItem;
                        TrackInfoTask.Listener callback =
                            new TrackInfoTask.Listener()
                        {
                            // The dialog shows no tags for a file, read or not.
                            public void onTrackInfoReady(String path, AudioInfo info)
                            {
                                showTrackInfo(audioItem, TrackInfo.empty());
                            }
                        };

                        if (audioItem.isAsset())
                        {
                            AssetTrackInfoTask loader = new AssetTrackInfoTask(callback);

                            trackInfoTask = loader;

                            try
                            {
                                String assetFile = audioItem.uri;
                                String assetFolder = playlist.folder;
                                // The playlist folder prefixes the asset name; for folder "audio"
                                // and uri "ep1.mp3" the path is "audio/ep1.mp3", and a null or
                                // empty folder leaves "ep1.mp3".
                                String assetPath = ((assetFolder != null) && !"".equals(assetFolder)) ?
                                    assetFolder + "/" + assetFile : assetFile;
                                // openFd needs the asset stored uncompressed in the package;
                                // otherwise it throws an IOException and the catch below runs.
                                loader.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();

                                // On failure both fields are cleared and the dialog removal is
                                // posted with an error toast, so the progress dialog does not stay
                                // open.
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(Dialog_GettingTrackInfo);
                                            Toast.makeText(Podcast23096.this,
                                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            UrlTrackInfoTask loader = new UrlTrackInfoTask(callback);

                            trackInfoTask = loader;
                            loader.execute(new String[] { audioItem.uri });
                        }
                    }
                }
                else if (handler != null)
                {
                    // Preparing the progress dialog without an item removes it and shows
                    // no_current_track.
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(Dialog_GettingTrackInfo);
                            Toast.makeText(Podcast23096.this,
                                R.string.no_current_track, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Go-to-current-track is visible only when the service holds this playlist and the
        // playlist has a current index.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null)
        {
            boolean visible = false;
            if ((playlist != null) && (audioService != null))
            {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if ((isCurrentPlaylist) && (currentIndex != -1))
                    visible = true;
            }
            item.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            // An empty result array means the request was cancelled, and nothing is set; the
            // stored track index supplies the item either way.
            case RINGTONE_PERMISSION_REQUEST:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);

                break;
            }

            case NOTIFICATION_PERMISSION_REQUEST:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

                break;
            }

            case ALARM_PERMISSION_REQUEST:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);

                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Pending fields are cleared after every result, including codes handed to the superclass.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For expandable playlists the manager's last status decides the reload: EXPANDED expands
        // again and SAVED loads the file with a one-day maximum age.
        if (playlistExpandable)
        {
            AdHelper.reset();

            PlaylistStatus loadStatus = Podcast23096_PlaylistManager.readStatus(this);
            if (loadStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();

            else if (loadStatus == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set before the superclass returns the retained object; onPause clears it again.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // The fetch item is saved only while a fetch is running, which onCreate then treats as
        // restoring the info dialog.
        if (trackInfoItem != null)
            state.putParcelable("GettingTrackInfo", trackInfoItem);

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save scroll position of the track info dialog.
        if ((showingTrackInfo) && (trackInfoView != null))
        {
            // The scroll offset is taken from the live view only while the dialog is showing; the
            // info strings and refresh flags are saved in every case.
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * True when the service's playlist is the same playlist as this screen's; most control paths
     * and the audio receiver use it to decide whether to act.
     */
    private boolean isPlayingThisPlaylist()
    {
        return ((audioService != null) && (playlist != null) &&
            playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Reads the default play mode on each start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound, not started, here; BIND_AUTO_CREATE creates it for the
        // duration of the binding.
        if ((!audioBound) && (!audioBindRequested))
        {
            audioBindRequested = true;

            Intent intent = new Intent("com.galrivio.aldowaysri.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galrivio.aldowaysri.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);

            // Bind to the audio service.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if ((!cacheBound) && (!cacheBindRequested))
        {
            cacheBindRequested = true;

            Intent cacheIntent = new Intent("com.galrivio.aldowaysri.AudioCache.action.START", null,
                getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds, and BIND_IMPORTANT raises its priority while bound.
            startService(cacheIntent);

            // Start and bind to the cache service.
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE |
                Context.BIND_IMPORTANT);
        }
        else if ((cacheBound) && (cacheService != null))
        {
            // Already bound, so the connection callback will not run; the cache files are selected
            // and loaded here instead.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast23096_cache.dat");
        }

        // Each receiver is created and registered once per start, and the matching null-out in
        // onStop allows registration again next time.
        if (cacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.galrivio.aldowaysri.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.galrivio.aldowaysri.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.galrivio.aldowaysri.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.galrivio.aldowaysri.AudioCache.broadcast.DELETED");
            filter.addAction("com.galrivio.aldowaysri.AudioCache.broadcast.LOADED");
            filter.addAction("com.galrivio.aldowaysri.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.galrivio.aldowaysri.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null)
                broadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.galrivio.aldowaysri.broadcast.STATE_CHANGED");
            filter.addAction("com.galrivio.aldowaysri.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrivio.aldowaysri.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrivio.aldowaysri.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrivio.aldowaysri.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.galrivio.aldowaysri.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrivio.aldowaysri.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.galrivio.aldowaysri.Podcast23096.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrivio.aldowaysri.Podcast23096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrivio.aldowaysri.Podcast23096.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrivio.aldowaysri.Podcast23096.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrivio.aldowaysri.Podcast23096.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The playlist is saved only when the manager is neither saving nor expanding, so a save
        // does not race an expansion in progress.
        if ((playlistExpandable) && (!Podcast23096_PlaylistManager.isSavingOrExpanding(this)))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBindRequested)
        {
            unbindService(audioServiceConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        // The adapter stops reading cache state before the cache service is unbound.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (adapter != null) adapter.setCacheProvider(null);

        // Runs before cacheService is set to null below, so the save request still gets the bound
        // service.
        AudioCacheService.requestSave(this, cacheService);

        if (cacheBindRequested)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (cacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // View references are dropped so later code looks them up again, and the refresh progress
        // is hidden.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    private static String getAnalyticsEvent()
    {
        // Always yields "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast23096_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Asks the shared reachability object, passing this activity and the key "material".
     */
    @Override
    protected boolean isParentReachable() { return parentReachability.isReachable(this, "material"); }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void onToolbarSwatchReady(int toolbarTintColor, int lightTextColor)
    {
        // -1 is treated as no tint, and the previous toolbar color is kept.
        if (toolbarTintColor != -1)
        {
            toolbarColor = toolbarTintColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        // This screen's layout is audio_main.
        setContentView(R.layout.audio_main);
    }

    // Hands a reloaded playlist to the audio service, keeping the current track if the playlist is the same.
    private void updateAudioServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new playlist; a service with no playlist simply
        // receives the new one.
        if ((audioService == null) || (newPlaylist == null))
            return;

        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null)
        {
            // Shuffle state is reset whenever the service already has a playlist.
            Playlist.resetShuffle();

            // Callers pass the playlist field itself, so this compares the service's list with the
            // new one; equal contents skip the index mapping and only copy the player state.
            if (!currentPlaylist.contentEquals(playlist))
            {
                // A different playlist in the service returns early and keeps the service on its
                // own list.
                if (!currentPlaylist.isSamePlaylist(newPlaylist))
                    return;

                int currentIndex = currentPlaylist.getCurrentIndex();
                // The service's index is kept when its item there is the one the service is on;
                // otherwise the service's item is searched in the new list, by item and then by
                // uri, and the index is applied only if valid.
                if ((currentIndex == -1) || (!AudioItem.areSame(
                    currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        currentIndex = newPlaylist.indexOf(currentItem);
                        if (currentIndex == -1)
                            currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                    }
                    else
                        currentIndex = -1;
                }

                if (newPlaylist.isValidIndex(currentIndex))
                    newPlaylist.setCurrentIndex(currentIndex);
            }
            // The new list takes the service's player state so rows show the right playing or
            // paused marker.
            newPlaylist.playerState = audioService.getPlayerState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.playerType = PODCAST_PLAYER_TYPE;
    }

    // Receives playlist manager broadcasts.
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the manager's loaded, not-loaded, expanded, saved and error broadcasts.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.galrivio.aldowaysri.Podcast23096.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Measured against the old playlist before it is replaced; true when the service
                // has no list or holds this same one.
                boolean isCurrentPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Repeat is reset to OFF, while shuffle is read before the field is replaced, so
                // the old list's mode carries over.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast23096_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateAudioServicePlaylist(playlist);

                    refreshAdapter();
                    // A freshly loaded list is saved back through the manager right away.
                    savePlaylist();

                    // Sets the new list again even when updateAudioServicePlaylist returned early,
                    // as long as the service had no list or held this one before the load.
                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PODCAST_PLAYER_TYPE;
                    }

                    supportInvalidateOptionsMenu();
                }
            }

            else if ("com.galrivio.aldowaysri.Podcast23096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed load falls back to a full expansion.
                expandPlaylist();
            }

            else if ("com.galrivio.aldowaysri.Podcast23096.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isCurrentPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Podcast23096_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Same steps as a load, except the expand intent itself asked the manager to
                    // save afterwards, and the refresh progress is hidden at the end.
                    updateAudioServicePlaylist(playlist);

                    refreshAdapter();

                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PODCAST_PLAYER_TYPE;
                    }

                    supportInvalidateOptionsMenu();
                }
                hideRefreshAction();
            }

            else if ("com.galrivio.aldowaysri.Podcast23096.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }

            else if ("com.galrivio.aldowaysri.Podcast23096.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra carries a PlaylistStatus constant name; only ERROR_EXPANDING
                // has an effect, hiding the refresh progress.
                String msg = intent.getStringExtra("com.galrivio.aldowaysri.PlaylistManager.extra.STATUS");
                if (msg != null)
                {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a status name that is
                    // not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(msg);
                    switch (status)
                    {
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

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null)
        {
            // Resolves the mode from the playlist first, then the service, then SEQUENTIAL.
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles the cache service's status, download, delete, load, cancel and error broadcasts.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Any cache status change redraws every row so progress and state icons follow.
            if ("com.galrivio.aldowaysri.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.galrivio.aldowaysri.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.galrivio.aldowaysri.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String uri = intent.getStringExtra("com.galrivio.aldowaysri.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0))
                    if (playlist != null)
                        playlist.indexOfUri(uri);
            }

            else if ("com.galrivio.aldowaysri.AudioCache.broadcast.DELETED".equals(action))
            {
                String uri = intent.getStringExtra("com.galrivio.aldowaysri.extra.FROM_URI");
                // The deletion toast appears only for a uri found in this playlist, so other
                // screens' cache deletions stay silent here.
                if ((uri != null) && (uri.length() > 0) && (playlist != null) && (playlist.indexOfUri(uri) != -1))
                    Toast.makeText(Podcast23096.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
            }

            else if ("com.galrivio.aldowaysri.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.galrivio.aldowaysri.extra.FILENAME");
                // Either of the two cache files loading starts a new sync and redraws the rows.
                if ((filename != null) && (filename.equals("audio_cache.dat") ||
                    filename.equals("Podcast23096_cache.dat")))
                {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                        cacheSyncTask.execute(new Void[0]);

                    // Redisplay the RecyclerView items.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }

            else if ("com.galrivio.aldowaysri.AudioCache.broadcast.CANCELLED".equals(action))
            {
                // Nothing to do.
            }

            else if ("com.galrivio.aldowaysri.AudioCache.broadcast.ERROR".equals(action))
            {
                String msg = intent.getStringExtra("com.galrivio.aldowaysri.extra.ERROR_MESSAGE");

                // Non-empty error text from the cache service is shown as-is in a long toast.
                if ((msg != null) && (msg.length() > 0))
                    Toast.makeText(Podcast23096.this, msg, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Broadcast receiver for ringtone service broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Both ringtone service broadcasts are matched, and neither changes anything in this
         * activity.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.galrivio.aldowaysri.SetRingtoneService.RINGTONE_SET".equals(action)) {}
            else if ("com.galrivio.aldowaysri.SetRingtoneService.ERROR".equals(action)) {}
        }
    }

    /**
     * Broadcast receiver for player state, position and error broadcasts
     * from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles the audio service's state, position, now-playing, track and error broadcasts.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this playlist, so another
            // screen's player does not move this seek bar.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.galrivio.aldowaysri.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.galrivio.aldowaysri.extra.STATE");
                intent.getIntExtra("com.galrivio.aldowaysri.extra.PLAYER_TYPE", 0);

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.galrivio.aldowaysri.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra defaults to 0 when absent, and is both shown on the seek
                    // bar and formatted as text.
                    int position = intent.getIntExtra("com.galrivio.aldowaysri.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    if (currentTimeView == null)
                        currentTimeView = findViewById(R.id.time_current);

                    if (currentTimeView != null)
                    {
                        String timeText = TimeFormat.formatTime(position);
                        currentTimeView.setText(timeText);
                    }
                }
            }
            else if ("com.galrivio.aldowaysri.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.galrivio.aldowaysri.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.galrivio.aldowaysri.broadcast.ERROR".equals(action))
            {
                // Error text from the service replaces the title line through setStatusText, so it
                // is also saved with the state.
                String errorMessage = intent.getStringExtra("com.galrivio.aldowaysri.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setStatusText(errorMessage);
            }
        }
    }

    /**
     * With a menu item present the progress view is shown and the flag cleared; without one the
     * flag is set so onCreateOptionsMenu shows progress once the item exists.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);

        refreshInProgress = (refreshMenuItem == null);
    }

    /**
     * Always clears the pending flag, so progress requested before the menu existed is dropped
     * too.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);

        refreshInProgress = false;
    }

    /**
     * This task reconciles the cache service's per-track states with the files on disk and with
     * what the audio service is playing. It reads the activity's fields from a background thread,
     * takes one snapshot of the playlist and the cache service, and returns whether any state
     * changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        public CacheSyncTask() {}

        @Override
        protected final Object doInBackground(Object ...objects)
        {
            boolean statusChanged = false;

            Playlist playlist = Podcast23096.this.playlist;
            // onStop clears the field on the UI thread while this runs, so the service is read once.
            AudioCacheService cacheService = Podcast23096.this.cacheService;
            if ((playlist != null) && (cacheService != null))
            {
                // Queued downloads are started only when NetworkState reports Wi-Fi.
                boolean haveWiFi = NetworkState.hasWiFi();

                AudioItem audioItem;
                CacheItem cacheItem;
                CacheItem.CacheState itemState;

                // If audio service is initialized.
                if (audioService != null)
                {
                    boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For another playlist the current item is AudioItem.empty(); isCurrentTrack
                    // is only used together with currentPlaylist, so no row is marked current in
                    // that case.
                    AudioItem currentItem = currentPlaylist ?
                        audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = playlist.size();
                    for (int i = 0; (i < playlistSize) && (!isCancelled()); ++i)
                    {
                        audioItem = playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String audioFile = audioItem.uri;
                        boolean isCurrentTrack = audioItem.isSameItem(currentItem);

                        if (cacheService.containsItem(audioFile))
                        {
                            cacheItem = cacheService.getCacheItem(audioFile);
                            // A cached entry whose file is gone or has no name has its file flag
                            // cleared so it can be downloaded again.
                            if (cacheItem.cached)
                            {
                                boolean found = false;

                                // Does the cached file exist?
                                File file;
                                if ((cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                {
                                    file = new File(cacheService.getCacheFilePath(cacheItem.fileName));
                                    found = (file.exists());
                                }

                                if (!found)
                                {
                                    // Fix item so it will download again.
                                    cacheService.setFileFlag(audioFile, false);
                                    statusChanged = true;
                                }
                            }
                            else if ((cacheItem.status == CacheItem.CacheState.DOWNLOADED))
                            {
                                boolean found = false;

                                // Does the cached file exist?
                                File file;
                                if ((cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                {
                                    file = new File(cacheService.getCacheFilePath(cacheItem.fileName));
                                    found = (file.exists());
                                }

                                if (found)
                                    cacheService.setFileFlag(audioFile, true);
                                else
                                    cacheService.setStatus(audioFile, CacheItem.CacheState.NONE);

                                statusChanged = true;
                            }

                            itemState = cacheItem.status;

                            // If download queued.
                            if (haveWiFi && (itemState == CacheItem.CacheState.QUEUED))
                            {
                                if (audioItem.isRemote() && !audioItem.trackType.isLiveStream())
                                    cacheService.download(audioItem.uri, false);
                            }

                            // If possible mismatch between download state and audio state.
                            else if ((itemState == CacheItem.CacheState.PLAYING) ||
                                (itemState == CacheItem.CacheState.STREAMING))
                            {
                                // If this item is not playing a track in this playlist.
                                if ((!currentPlaylist) || (!isCurrentTrack))
                                {
                                    // Fix player state.
                                    cacheService.setStatus(audioFile, CacheItem.CacheState.STOPPED);
                                    statusChanged = true;
                                }
                            }
                        }

                        // Get and set current state of track playing in service.
                        if ((currentPlaylist) && (isCurrentTrack))
                        {
                            if (audioService.isPlaying())
                            {
                                itemState = audioService.isStreaming() ?
                                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;

                                cacheService.setStatus(audioFile, itemState);
                                statusChanged = true;
                            }
                            else if (audioService.isPaused())
                            {
                                cacheService.setStatus(audioFile, CacheItem.CacheState.PAUSED);
                                statusChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the service only the file checks run; queued downloads and play
                    // states are left alone.
                    int playlistSize = playlist.size();
                    for (int i = 0; (i < playlistSize) && (!isCancelled()); ++i)
                    {
                        audioItem = playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String audioFile = audioItem.uri;

                        if (cacheService.containsItem(audioFile))
                        {
                            cacheItem = cacheService.getCacheItem(audioFile);
                            if (cacheItem.cached)
                            {
                                boolean found = false;

                                // Does the cached file exist?
                                File file;
                                if ((cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                {
                                    file = new File(cacheService.getCacheFilePath(cacheItem.fileName));
                                    found = (file.exists());
                                }

                                // An existing file needs no change, so the rest of this iteration
                                // is skipped.
                                if (found)
                                    continue;

                                // Fix item so it will download again.
                                cacheService.setFileFlag(audioFile, false);
                                statusChanged = true;
                            }
                            else if ((cacheItem.status == CacheItem.CacheState.DOWNLOADED))
                            {
                                statusChanged = true;

                                boolean found = false;

                                // Does the cached file exist?
                                File file;
                                if ((cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                {
                                    file = new File(cacheService.getCacheFilePath(cacheItem.fileName));
                                    found = (file.exists());
                                }

                                if (found)
                                    cacheService.setFileFlag(audioFile, true);
                                else
                                    cacheService.setStatus(audioFile, CacheItem.CacheState.NONE);
                            }
                        }
                    }
                }
            }

            // The result is boxed so onPostExecute can decide whether to redraw.
            return Boolean.valueOf(statusChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object object)
        {
            // Runs on the main thread; rows are redrawn only when the task was not cancelled and
            // reported a change.
            Boolean changed = (Boolean)object;
            if ((!isCancelled()) && (changed.booleanValue()) && (recyclerView != null))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void refreshAdapter()
    {
        // Creates the adapter on first use, otherwise hands it the current playlist and the cache
        // service when bound, then restores the saved scroll row.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            AudioListAdapter adapter = new AudioListAdapter(this,
                this, this, playlist, cacheService);

            recyclerView.setAdapter(adapter);
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);

                if (cacheService != null)
                    adapter.setCacheProvider(cacheService);
            }
        }

        restoreScrollPosition();

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean audioNeedsUpdate;
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Autoplay starts only when the service is stopped, or paused on another playlist;
                // a playing service, or one paused on this list, is left as is.
                audioNeedsUpdate = (
                    (audioService.isStopped()) ||
                    ((audioService.isPaused()) &&
                        (!isCurrentPlaylist))
                    );

                if (audioNeedsUpdate)
                    playTrack(autoPlayTrack);

                // The launch track is consumed whether or not it was played.
                autoPlayTrack = -1;
            }

            else
            {
                // Returns early without a pending autoplay, so the flag clear at the end is
                // reached only when there was one.
                if (!autoPlayPending)
                    return;

                boolean audioNeedsUpdate;
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                audioNeedsUpdate = (
                    (audioService.isStopped()) ||
                    ((audioService.isPaused()) &&
                        (!isCurrentPlaylist)));

                if (audioNeedsUpdate)
                    playTrack(0);
            }

            autoPlayPending = false;
        }
    }

    private void savePlaylist()
    {
        // Start PlaylistManager service to save the playlist manifest.
        final Intent intent = new Intent("com.galrivio.aldowaysri.Podcast23096.PlaylistManager.action.SAVE",
            null, this, Podcast23096_PlaylistManager.class);
        intent.putExtra("com.galrivio.aldowaysri.PlaylistManager.extra.FILENAME",
            "Podcast23096_playlist.json");
        // The manager service takes the playlist from its static current slot, so it must be set
        // before the SAVE intent starts.
        Podcast23096_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist()
    {
        // Start PlaylistManager service to expand the playlist.
        final Intent intent = new Intent("com.galrivio.aldowaysri.Podcast23096.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Podcast23096_PlaylistManager.class);

        // The template list is built with this screen's id, type and modes and no tracks; the
        // manager receives it through the static slot and the track resource ids through extras.
        Playlist.PlaylistBuilder listBuilder = new Playlist.PlaylistBuilder(this);
        listBuilder.id = "Podcast23096/podcast_playlist_2";
        listBuilder.type = Playlist.Type.MANUAL;
        listBuilder.shuffleMode = getShuffleMode();
        listBuilder.repeatMode = Playlist.RepeatMode.OFF;
        listBuilder.activityClassName = "com.galrivio.aldowaysri.Podcast23096_Episode";

        Podcast23096_PlaylistManager.setCurrentPlaylist(listBuilder.build());

        intent.putExtra("com.galrivio.aldowaysri.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast23096_track_files);
        intent.putExtra("com.galrivio.aldowaysri.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast23096_track_titles);
        intent.putExtra("com.galrivio.aldowaysri.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast23096_track_descriptions);
        intent.putExtra("com.galrivio.aldowaysri.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast23096_track_types);
        intent.putExtra("com.galrivio.aldowaysri.PlaylistManager.extra.FILENAME", "Podcast23096_playlist.json");
        // Asks the manager to save once expansion is done, which is why the EXPANDED handler does
        // not save.
        intent.putExtra("com.galrivio.aldowaysri.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Progress shows while expanding; the EXPANDED broadcast or an ERROR_EXPANDING status
        // hides it.
        showRefreshAction();

    }

    private boolean canDownloadFromUri(String uri)
    {
        // False without a cache service, or when the item is queued, downloading, downloaded or
        // playing; any other state, such as a stopped or paused one, allows a download.
        boolean download = (cacheService != null);
        if (download)
        {
            CacheItem.CacheState state = cacheService.getStatus(uri);
            if ((state == CacheItem.CacheState.QUEUED) ||
                (state == CacheItem.CacheState.DOWNLOADING) ||
                (state == CacheItem.CacheState.DOWNLOADED) ||
                (state == CacheItem.CacheState.PLAYING))
            {
                download = false;
            }
        }

        return download;
    }

    private void restoreScrollPosition()
    {
        // getPreferences uses a file private to this activity class; a missing entry restores row
        // 0.
        SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);
        if (appPrefs != null)
        {
            int listIndex = appPrefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            // NO_POSITION comes back when no row is fully visible; it is stored as 0.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, for example on an empty list. Position 0
            // is stored instead.
            if (firstVisiblePosition == RecyclerView.NO_POSITION)
                firstVisiblePosition = 0;

            SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);
            if (appPrefs != null)
            {
                SharedPreferences.Editor prefsEditor = appPrefs.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", firstVisiblePosition);

                    if (playlist != null)
                    {
                        // The playlist's player state name and current index are stored alongside
                        // the scroll row.
                        String playerState = playlist.playerState.name();
                        prefsEditor.putString("playerState", playerState);

                        int currentTrack = playlist.getCurrentIndex();
                        prefsEditor.putInt("currentTrack", currentTrack);
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        // Before Android M apps could write system settings without a runtime grant, so the check
        // there is always true.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M))
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager =
            (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager is treated as telephony present; only a phone type of NONE
        // reports no telephony.
        return (telephonyManager == null) ||
            (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        // Ringtone setting needs external storage in the MEDIA_MOUNTED state; read-only or removed
        // media fail this check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

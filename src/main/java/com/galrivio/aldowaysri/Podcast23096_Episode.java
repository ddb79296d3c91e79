/*
 * Shows one podcast episode from a playlist and lets the user play, pause, stream, download,
 * rewind or delete it. The activity binds to an audio playback service and an audio cache service
 * in onStart and unbinds from both in onStop; the two ServiceConnection callbacks reconcile the
 * activity's playlist with the playback service's playlist and restore the saved seek position.
 * Three local broadcast receivers, registered in onStart and unregistered in onStop, push player
 * state, position, track changes, download progress and cache status into the views. The
 * trackIndex field selects the shown item, and most helpers compare it and the playlist with the
 * service's own index and playlist to decide whether an update or action concerns the episode on
 * screen.
 */
package com.galrivio.aldowaysri;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Detail screen for a single episode. Many helpers look views up with findViewById on first use
 * and keep them in fields; onStop clears statusText and seekBar so those two are looked up again
 * after the activity restarts.
 */
public class Podcast23096_Episode extends AndromoActivity {
	// ========================================================================
	// Constants
	// ========================================================================

	private static final String KEY_TRACK_INDEX = "Track";

	/**
	 * This activity's index in array created from R.array.activity_000_classes
	 */
	int classIndex = -1;

	/**
	 * Context-menu item IDs, consecutive values from Menu.FIRST + 10 to Menu.FIRST + 18.
	 * onContextItemSelected switches on them and hands any other ID to the superclass.
	 */
	private static final int ID_DOWNLOAD_AND_PLAY = Menu.FIRST + 10;
	private static final int ID_DOWNLOAD = Menu.FIRST + 10 + 1;
	private static final int ID_CANCEL_DOWNLOAD = Menu.FIRST + 10 + 2;
	private static final int ID_STREAM = Menu.FIRST + 10 + 3;
	private static final int ID_PLAY = Menu.FIRST + 10 + 4;
	private static final int ID_PAUSE = Menu.FIRST + 10 + 5;
	private static final int ID_STOP = Menu.FIRST + 10 + 6;
	private static final int ID_REWIND = Menu.FIRST + 10 + 7;
	private static final int ID_DELETE = Menu.FIRST + 10 + 8;

	// ========================================================================
	// Static
	// ========================================================================

	private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
	/**
	 * Gates the Download and Download-and-play context-menu entries and the download, cancel and
	 * delete options-menu items in onPrepareOptionsMenu. Being static, its value is shared by
	 * every instance of this activity.
	 */
	private static boolean downloadsEnabled;

	// ========================================================================
	// Fields
	// ========================================================================

	private Playlist playlist;
	/**
	 * Index into playlist of the episode on screen, or -1 when none is shown. showTrack assigns it
	 * only after confirming the playlist has an item there, and onSaveInstanceState stores it
	 * under KEY_TRACK_INDEX.
	 */
	private int trackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the inflated menu.
	 */
	private boolean shareEnabled = false;

	// ========================================================================
	// Other Fields
	// ========================================================================

	private AudioService audioService;
	/**
	 * The request flag is set before bindService so that onStart does not bind a second time while
	 * a connection is still pending; onStop unbinds only when it is set and then clears it
	 * together with audioConnected and audioService.
	 */
	private boolean audioBindRequested;
	private boolean audioConnected;
	private AudioCacheService cacheService;
	/**
	 * Same pairing as the audio flags: cacheBindRequested blocks a second bind from onStart,
	 * cacheBound is set by onServiceConnected, and onStop unbinds and resets both.
	 */
	private boolean cacheBindRequested;
	private boolean cacheBound;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * In-process broadcast manager; all three receivers are registered and unregistered through
	 * it, so they only hear broadcasts sent through LocalBroadcastManager within this app process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Mode used by the play button and the Play context item. It starts as STREAM and onStart
	 * replaces it with the user's default from PodcastPreferences.
	 */
	private PlayMode playerMode = PlayMode.STREAM;

	/**
	 * Bound to the thread that constructs the activity; used to put the status text back 4500 ms
	 * after a cached file is deleted.
	 */
	private final Handler handler = new Handler();

	private TextView statusText;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private View buttonsView;
	private TextView totalTimeText;
	private ProgressBar downloadProgress;

	/**
	 * Colour for the control icons and time and status texts; applyTintColor replaces it with the
	 * toolbar theme's text colour or the swatch title colour, and keeps the previous value when no
	 * toolbar theme is found.
	 */
	private int tintColor = -536870913;

	/**
	 * Flipped on every blinker tick, so the current-time text alternates between visible and
	 * invisible while blinking runs.
	 */
	private boolean blinkVisible;
	// Toggles the visibility of the current time text
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// currentTimeText is only assigned once setCurrentTime or similar has looked it up, so
			// ticks before then change nothing.
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Swatch background colour from onToolbarSwatchReady, applied to the controls bar and episode
	 * header.
	 */
	private int toolbarColor;

	/**
	 * References captured in onCreateOptionsMenu; they stay null until the options menu exists,
	 * which is why every update method checks them for null first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	// ========================================================================
	// Event listeners
	// ========================================================================

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * Reconciles the activity's playlist with the playback service once bound. The result decides
	 * whether this screen drives the service or just mirrors what it already plays.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// The binder exposes the service through serviceReference; if get() yields null the
			// connection is not marked as connected and nothing else is done.
			ServiceBinder serviceBinder = (ServiceBinder)service;
			audioService = (AudioService)serviceBinder.serviceReference.get();
			if (audioService == null) return;

			audioConnected = true;
			updateSeekBar();

			// Three cases: the service has no playlist, so it gets ours with player type 2; it
			// holds the same playlist, so we adopt its instance and share its current index and
			// player state; or it holds another playlist, which is replaced only when nothing is
			// preparing, playing or paused.
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
				} else {
					AudioService.PlayerState state = servicePlaylist.playerState;
					if (state == AudioService.PlayerState.Preparing || state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Paused) {
						// Don't disturb user if something is playing or preparing to play
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				// Goto-track visibility in onPrepareOptionsMenu depends on audioService, which has
				// just become available, so the menu is rebuilt.
				supportInvalidateOptionsMenu();

				// When the service is paused on exactly the shown item, blinking stops so the
				// current time stays steady.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameItem(audioService.getCurrentItem())) {
						stopBlinking();
					}
				}
			} else {
				// Update this activity's data based on remote service's data, if playlist matches
				Playlist servicePlaylist = audioService.getPlaylist();
				// With no local playlist, the service's playlist is adopted only when it is of
				// player type 2 and was created for this activity class, matched by full class
				// name or by containing the simple name; then its current track is shown.
				if (servicePlaylist != null && servicePlaylist.size() > 0) {
					int serviceType = audioService.getPlayerType();
					if (serviceType == 2) {
						String thisName = Podcast23096_Episode.this.getClass().getName();
						if (thisName.equals(servicePlaylist.fullClassName) || thisName.contains(servicePlaylist.simpleClassName)) {
							playlist = servicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioConnected = false;
			audioService = null;
		}
	};

	/**
	 * Loads the cache data once the cache service is bound, then refreshes status, saved progress
	 * and menu items for the shown episode.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder)service;
			cacheService = (AudioCacheService)serviceBinder.serviceReference.get();
			cacheBound = true;

			if (cacheService != null) {
				// The same two calls run in onStart when the cache service is already bound, so
				// both paths end with this podcast's cache file merged in.
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.loadAndMerge("Podcast23096_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);

						// Saved progress is restored only when the playback service is not on this
						// track of the same playlist; in that case updateSeekBar and
						// progressUpdater show the live position instead.
						boolean doSetProgress = true;
						if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
							if (audioService.trackIndex == trackIndex) {
								doSetProgress = false;
							}
						}

						if (doSetProgress) {
							restoreSeekProgress(item.uri);
						}
					}
					// Download, cancel and delete visibility depend on the cache state that just
					// became readable, so the items are refreshed here.
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheService = null;
		}
	};

	/**
	 * Polls the service once a second while it plays. It reposts itself through
	 * seekBar.postDelayed only while isPlaying is true, so a pause ends the loop and updateSeekBar
	 * starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean samePlaylist = false;
				if (playlist != null) {
					samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				}
				boolean doSetProgress = true;
				// The bar and time text are touched only when the service plays this track of this
				// playlist; for any other track the loop keeps polling without changing the views.
				if (samePlaylist == false || audioService.trackIndex != trackIndex) {
					doSetProgress = false;
				}

				if (doSetProgress) {
					int currentPos = audioService.getPosition();
					String timeString = null;
					// A position of zero or less, such as before playback has really started, is
					// shown as 0:00 with the bar at the start.
					if (currentPos > 0) {
						seekBar.setProgress(currentPos);
						timeString = TimeFormat.formatTime(currentPos);
					} else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTime(timeString);
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	// ========================================================================
	// Methods
	// ========================================================================

	private SeekBar getSeekBar() {
		// Lazily fetches the seek bar, which stays null if the layout has no view with that id.
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Returns the cache service's state for uri unless there is no cache service or the state is
	 * NONE, in which case fallback is returned. For example, DOWNLOADED from the cache is shown as
	 * is, while NONE with fallback PLAYING yields PLAYING.
	 */
	private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState fallback) {
		CacheItem.CacheState state = CacheItem.CacheState.NONE;
		if (cacheService != null) {
			state = cacheService.getStatus(uri);
		}
		return state != CacheItem.CacheState.NONE ? state : fallback;
	}

	/**
	 * A colour of -1 means the toolbar theme's text colour is used; if no toolbar theme attribute
	 * resolves, tintColor keeps its previous value.
	 */
	private void applyTintColor(int color) {
		if (color == -1) {
			int themeId = ThemeAttributes.getResourceId(Podcast23096_Episode.this, R.attr.toolbar_theme);
			if (themeId != 0) {
				Resources.Theme toolbarTheme = ThemeAttributes.getStyle(this, themeId);
				tintColor = ThemeAttributes.getTextColor(toolbarTheme);
			}
		} else {
			tintColor = color;
		}

		// SRC_IN recolours the play and pause icons with the tint while keeping each icon's shape
		// and transparency.
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		imageView = findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		TextView textView = findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(tintColor);

		textView = findViewById(R.id.status_text);
		if (textView != null) textView.setTextColor(tintColor);

		textView = findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(tintColor);

		textView = findViewById(R.id.track_text);
		if (textView != null) textView.setTextColor(tintColor);

		textView = findViewById(R.id.date_text);
		if (textView != null) textView.setTextColor(tintColor);
	}

	/**
	 * startService runs first so the service keeps going as a started service independent of this
	 * activity's binding. If it is already connected only the seek bar is refreshed, since
	 * onServiceConnected does that work after a new bind.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);

		if (audioConnected == false) {
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			// Update progress bar
			updateSeekBar();
		}
	}

	/**
	 * Adds an item only if its ID is not already in the menu, so the branches in
	 * onCreateContextMenu never produce duplicate entries.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int resId) {
		if (menu.findItem(itemId) == null) {
			menu.add(Menu.NONE, itemId, Menu.NONE, resId);
		}
	}

	/**
	 * STOPPED and READY clear the status line; every other state shows its own description text.
	 */
	private void updateStatusText(CacheItem.CacheState state) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (state != CacheItem.CacheState.STOPPED && state != CacheItem.CacheState.READY) {
				statusText.setText(state.describe(this));
			} else {
				statusText.setText("");
			}
		}
	}

	/**
	 * Decides how to play the shown item, checked in this order: cached or unavailable items play
	 * right away; remote downloadable items play the local copy if downloaded, stream in STREAM
	 * mode, or otherwise start a download. Any other item, such as a local one that is not cached,
	 * starts nothing.
	 */
	private void startPlayback(PlayMode mode) {
		if (playlist == null) return;
		if (!playlist.isValidIndex(trackIndex)) return;

		// The service gets the playlist, player type, autoplay and cache use before the PLAY
		// intent arrives, so the intent's track index refers to this playlist.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
			// A downloaded episode plays from its file.
			audioService.setCacheEnabled(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) return;

		Intent intent = null;

		if (item.isCached() || item.isUnavailable()) {
			// Play from current or beginning
			intent = new Intent("com.galrivio.aldowaysri.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.galrivio.aldowaysri.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.galrivio.aldowaysri.extra.PLAYER_TYPE", 2);
			// Playback starts from the seek bar's position, which is also stored as the item's
			// cache progress so the same resume point survives later visits.
			int seekTo = getSeekProgress();
			intent.putExtra("com.galrivio.aldowaysri.extra.SEEK_TO", seekTo);
			if (cacheService != null) {
				cacheService.setProgress(item.uri, seekTo);
			}
			updateStatusText(CacheItem.CacheState.PLAYING);
		} else if (!item.isLocal() && item.isDownloadable()) {
			if (cacheService != null) {
				if (cacheService.isDownloaded(item.uri)) {
					// Play from local
					intent = new Intent("com.galrivio.aldowaysri.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.galrivio.aldowaysri.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.galrivio.aldowaysri.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekProgress();
					intent.putExtra("com.galrivio.aldowaysri.extra.SEEK_TO", seekTo);
					cacheService.setProgress(item.uri, seekTo);
					CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
					// When the service is already streaming this same file, the status says
					// STREAMING rather than PLAYING.
					if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
						if (audioService.isStreaming()) {
							state = CacheItem.CacheState.STREAMING;
						}
					}
					updateStatusText(state);
				} else if (mode == PlayMode.STREAM) {
					// Play from network
					intent = new Intent("com.galrivio.aldowaysri.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.galrivio.aldowaysri.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.galrivio.aldowaysri.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekProgress();
					intent.putExtra("com.galrivio.aldowaysri.extra.SEEK_TO", seekTo);
					cacheService.setProgress(item.uri, seekTo);
					CacheItem.CacheState state = CacheItem.CacheState.STREAMING;
					// Mirror of the local case: when the service already plays this file from
					// local storage the status says PLAYING instead of STREAMING.
					if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
						if (audioService.isLocalPlayback()) {
							state = CacheItem.CacheState.PLAYING;
						}
					}
					updateStatusText(state);
				} else if (canDownload(item.uri)) {
					// Download to cache
					String uri = item.uri;
					if (uri != null && uri.length() > 0) {
						if (NetworkState.isStorageReady()) {
							cacheService.setProgress(item.uri, getSeekProgress());
							boolean result = cacheService.download(uri, true);
							if (!result) {
								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else {
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
		// intent stays null on the download path and for items no branch handles, so the service
		// is left alone then.
		if (intent != null) {
			startAudioService(intent);
		}
	}

	/**
	 * Exactly one of the play and pause buttons is visible, and a tap on the surrounding container
	 * is routed to pause while playing and to play otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False without a cache service. Otherwise true for any state except QUEUED, DOWNLOADING,
	 * DOWNLOADED and PLAYING; for example CANCELLED allows a new download.
	 */
	private boolean canDownload(String uri) {
		boolean result = false;
		if (cacheService != null) {
			CacheItem.CacheState state = cacheService.getStatus(uri);
			result = state != CacheItem.CacheState.QUEUED &&
					state != CacheItem.CacheState.DOWNLOADING &&
					state != CacheItem.CacheState.DOWNLOADED &&
					state != CacheItem.CacheState.PLAYING;
		}
		return result;
	}

	/**
	 * Shows the item at index and syncs the status, progress, times, menus and play state with the
	 * services. An index with no item, including -1, returns before anything changes, trackIndex
	 * included.
	 */
	private void showTrack(int index) {
		if (playlist == null) return;

		AudioItem item = playlist.getItem(index);
		if (item == null) return;

		trackIndex = index;
		String title = item.title;
		String description = item.description;
		String dateText = "";
		// A parsable publication date is shown relative to now with minute resolution and
		// abbreviated units and month; an unparsable one is shown as the raw string.
		if (item.pubDate != null && item.pubDate.length() > 0) {
			Date date = DateParser.parse(item.pubDate);
			Date now = new Date();
			if (date != null) {
				dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				dateText = item.pubDate;
			}
		}
		TextView textView = findViewById(R.id.title_text);
		if (textView != null) textView.setText(title);

		textView = findViewById(R.id.track_text);
		// One-based position text: trackIndex 0 in a playlist of 12 gives x_of_y with 1 and 12.
		if (trackIndex != -1 && playlist != null) {
			String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (textView != null) {
				textView.setText(trackText);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (textView != null) textView.setVisibility(View.GONE);
		}

		textView = findViewById(R.id.date_text);
		if (dateText != null && dateText.length() > 0) {
			if (textView != null) {
				textView.setText(dateText);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (textView != null) textView.setVisibility(View.GONE);
		}

		textView = findViewById(R.id.description_text);
		// A null description is replaced by the no_description string.
		if (textView != null) textView.setText(description == null ? getString(R.string.no_description) : description);

		TextView headingTextView = findViewById(R.id.artist_heading);
		View lineView = findViewById(R.id.artist_line);
		textView = findViewById(R.id.artist_text);
		String artist = "";
		if (artist.length() > 0) {
			if (headingTextView != null) headingTextView.setVisibility(View.VISIBLE);
			if (lineView != null) lineView.setVisibility(View.VISIBLE);
			if (textView != null) {
				textView.setText(artist);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (headingTextView != null) headingTextView.setVisibility(View.GONE);
			if (lineView != null) lineView.setVisibility(View.GONE);
			if (textView != null) textView.setVisibility(View.GONE);
		}

		updateCacheStatus(item.uri);
		// The download progress bar stays only while this item is downloading, so a bar left from
		// a previously shown episode is hidden.
		if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}
		restoreSeekProgress(item.uri);

		// With a duration of 90 the bar's maximum becomes 90000, which matches the unit of the
		// positions used elsewhere; updateSeekBar replaces it with the service's duration once the
		// player is prepared.
		if (item.duration > 0) {
			setTotalTime(TimeFormat.formatDuration(item.duration));
			if (getSeekBar() != null) {
				// Set initial max in case Preparing state is skipped
				seekBar.setMax(item.duration * 1000);
			}
		}

		updateGotoTrackVisibility();
		updateMenuItems();

		// Brings the buttons, blinking and status into line with the service's current player
		// state.
		syncPlaybackState();

		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(ResourceUtils.getActivityName(Podcast23096_Episode.this, classIndex)).append(")");
	}

	/**
	 * True when the playback service holds the same playlist as this screen, whichever track it is
	 * on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private boolean isDownloading(String uri) {
		boolean result = false;
		if (cacheService != null) {
			CacheItem.CacheState state = cacheService.getStatus(uri);
			result = state == CacheItem.CacheState.DOWNLOADING;
		}
		return result;
	}

	/**
	 * Compares the playlist's current index, which is the service's when the playlist instance was
	 * adopted, with the shown index.
	 */
	private boolean isCurrentTrack() {
		boolean result = false;
		if (playlist != null) {
			result = playlist.getCurrentIndex() == trackIndex;
		}
		return result;
	}

	private boolean isQueuedOrDownloading(String uri) {
		boolean result = false;
		if (cacheService != null) {
			CacheItem.CacheState state = cacheService.getStatus(uri);
			result = state == CacheItem.CacheState.QUEUED ||
					state == CacheItem.CacheState.DOWNLOADING;
		}
		return result;
	}

	/**
	 * Unlike isCurrentTrack, uses the service's own trackIndex, and also requires the service to
	 * hold the same playlist.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.trackIndex == trackIndex;
	}

	/**
	 * A null or empty uri never counts as the current file.
	 */
	private boolean isCurrentFile(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}

	private CacheItem.CacheState getCacheStatus(String uri) {
		CacheItem.CacheState status = CacheItem.CacheState.NONE;
		if (cacheService != null) {
			status = cacheService.getStatus(uri);
		}
		return status;
	}

	/**
	 * Pauses only when the service is on this track of this playlist. The cache status is set to
	 * PAUSED before the PAUSE action is sent to the service.
	 */
	private void pausePlayback() {
		boolean doPause = audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
		if (doPause) {
			doPause = audioService.trackIndex == trackIndex;
		}
		if (doPause) {
			if (cacheService != null) {
				cacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
			}
			startService(new Intent("com.galrivio.aldowaysri.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}

	/**
	 * Returns 0 when the layout has no seek bar.
	 */
	private int getSeekProgress() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * Empty string when there is no playlist or no item at trackIndex; callers compare against it
	 * with equals.
	 */
	private String getCurrentUri() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	/**
	 * Does nothing until the cache service is bound.
	 */
	private void updateCacheStatus(String uri) {
		CacheItem.CacheState state;
		if (cacheService != null) {
			state = cacheService.getStatus(uri);
			updateStatusText(state);
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * A saved progress of zero or less leaves the bar and time text as they are.
	 */
	private void restoreSeekProgress(String uri) {
		// Load current progress from cache
		if (cacheService != null) {
			int progress = cacheService.getProgress(uri);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormat.formatTime(progress));
			}
		}
	}

	/**
	 * The goto item is shown only when the service holds this playlist on a different track than
	 * the shown one; the menu is rebuilt only when the visibility actually changes.
	 */
	private void updateGotoTrackVisibility() {
		if (gotoTrackItem != null) {
			boolean isVisible = gotoTrackItem.isVisible();
			boolean shouldBeVisible = false;
			if (audioService != null && trackIndex != -1 && isPlaylistActive() && isCurrentTrack() == false) {
				shouldBeVisible = true;
			}

			if (isVisible != shouldBeVisible) {
				gotoTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}

		}
	}

	private void setTotalTime(String text) {
		if (totalTimeText == null) {
			totalTimeText = findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	/**
	 * Sets the download, cancel and delete items from the cache state of the shown uri and
	 * rebuilds the menu only if some visibility changed. Without a cache service or playlist all
	 * three are hidden.
	 */
	private void updateMenuItems() {
		boolean invalidate = false;
		if (cacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			// True only for a downloadable item that has no downloaded copy yet.
			boolean canDownloadFlag = item != null && item.isDownloadable() && cacheService.isDownloaded(uri) == false;

			if (downloadItem != null) {
				if (downloadItem.isVisible() != (canDownloadFlag && canDownload(uri))) {
					downloadItem.setVisible(canDownloadFlag && canDownload(uri));
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible() != (canDownloadFlag && isDownloading(uri))) {
					cancelDownloadItem.setVisible(canDownloadFlag && isDownloading(uri));
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible() != (canDownloadFlag && cacheService.isDownloaded(getCurrentUri()))) {
					deleteItem.setVisible(canDownloadFlag && cacheService.isDownloaded(getCurrentUri()));
					invalidate = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}
		if (invalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeText == null) {
			currentTimeText = findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	/**
	 * Maps the service's player state onto the buttons, blinking and status line; the
	 * STATE_CHANGED broadcast handler applies the same mapping.
	 */
	private void syncPlaybackState() {
		if (audioService == null) return;

		updatePlayPauseButtons(audioService.isPlaying());

		AudioService.PlayerState state = audioService.getPlayerState();
		// While playing, the status uses the cache state when there is one, so a downloaded or
		// streaming file can show as such instead of PLAYING.
		if (state == AudioService.PlayerState.Playing) {
			updateSeekBar();
			startBlinking();

			CacheItem.CacheState defaultState = CacheItem.CacheState.PLAYING;
			String uri = getCurrentUri();
			updateStatusText(resolveCacheState(uri, defaultState));
		} else if (state == AudioService.PlayerState.Paused) {
			stopBlinking();

			updateStatusText(CacheItem.CacheState.PAUSED);
		} else if (state == AudioService.PlayerState.Stopped) {
			// Stopped resets the bar to zero and starts blinking the time.
			resetProgress();
			startBlinking();

			CacheItem.CacheState defaultState = CacheItem.CacheState.STOPPED;
			String uri = getCurrentUri();
			updateStatusText(resolveCacheState(uri, defaultState));
		} else if (state == AudioService.PlayerState.Preparing) {
			startBlinking();

			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isDownloadable()) {
					// The buffering message applies only to downloadable items that have no local
					// copy, meaning they play from the network.
					if (cacheService == null || cacheService.isDownloaded(item.uri) == false) {
						String message = getString(R.string.buffering);
						setStatusMessage(message);
					}
				}
			}
		}
	}

	/**
	 * Zeroes the bar and shows 0:00 for the time.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Looks the bar up again on every call. If the service is prepared on this track, the bar
	 * shows its live position and duration and the one-second updater starts; otherwise it shows
	 * the progress saved in the cache, or zero.
	 */
	private void updateSeekBar() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean doSetSeek = samePlaylist && audioService.trackIndex == trackIndex;

			if (audioService.isPrepared() && doSetSeek) {
				seekBar.setMax(audioService.getDuration());

				int currentPos = audioService.getPosition();
				String timeString = null;
				if (currentPos > 0) {
					seekBar.setProgress(currentPos);
					timeString = TimeFormat.formatTime(currentPos);
				} else {
					seekBar.setProgress(0);
					timeString = "0:00";
				}
				setCurrentTime(timeString);

				// An unknown or zero duration is shown as 0:00.
				int duration = audioService.getDuration();
				timeString = "0:00";
				if (duration > 0) {
					timeString = TimeFormat.formatTime(duration);
				}
				setTotalTime(timeString);
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				if (cacheService != null && item != null) {
					int progress = cacheService.getProgress(item.uri);
					String timeString = null;
					if (progress > 0) {
						seekBar.setProgress(progress);
						timeString = TimeFormat.formatTime(progress);
					} else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTime(timeString);
				} else {
					seekBar.setProgress(0);
				}
			}

			// The listener is reinstalled on every call, replacing the previous one.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags act. The service seeks only when it plays this track, but
					// the new position is always stored in the cache so a later play starts there.
					if (fromUser && audioService != null) {
						boolean doSeek = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						if (doSeek) {
							doSeek = audioService.trackIndex == trackIndex;
						}
						if (doSeek) {
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormat.formatTime(progress));

						if (cacheService != null) {
							String uri = getCurrentUri();
							cacheService.setProgress(uri, progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// The pause button shows only when the service plays and is on this very track.
			updatePlayPauseButtons(audioService.isPlaying() && doSetSeek);
		}
	}

	private void stopBlinking() {
		if (blinker != null) {
			blinker.stop();
		}
	}

	/**
	 * Needs currentTimeText to be looked up already; the time view is forced visible as blinking
	 * starts so each cycle begins from a visible state.
	 */
	private void startBlinking() {
		if (blinker != null && currentTimeText != null) {
			// Update blinking state
			blinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	// ========================================================================
	// Overrides
	// ========================================================================

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from the activity_000_classes resource array.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// parentReachability is static, so every instance of this activity shares the same
		// instance.
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast23096_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A background of -1 means the swatch gave no colour and the bars keep theirs; the title
	 * colour goes to applyTintColor, where -1 falls back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int background, int titleText) {
		if (background != -1) {
			// Update background color after palette loads
			toolbarColor = background;
			LinearLayout musicLayout = findViewById(R.id.music_controls);
			if (musicLayout != null) musicLayout.setBackgroundColor(toolbarColor);
			LinearLayout headerLayout = findViewById(R.id.episode_header);
			if (headerLayout != null) headerLayout.setBackgroundColor(toolbarColor);
		}
		applyTintColor(titleText);
	}

	/**
	 * Order matters: the controls stub is inflated before the buttons are looked up, and the tint
	 * is applied last so the inflated views receive it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Podcast23096_activity_title);

		// Replaces the stub with the episode controls layout; NO_ID as the inflated id keeps the
		// inflated root's own id. If inflation returns nothing the stub is hidden.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			// Inflate
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long-pressing play, pause or their container opens the context menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Finds this activity's entry in activity_000_classes by comparing package + '.' + entry
		// with the list class name "com.galrivio.aldowaysri.Podcast23096". classIndex stays -1
		// when nothing matches.
		if (classIndex == -1) {
			int[] indexArrays = {R.array.activity_000_classes};
			outer:
			for (int indexArrayId : indexArrays) {
				String[] classNames = getResources().getStringArray(indexArrayId);
				String packageName = getPackageName();
				String fullName = packageName + '.';
				String thisName = "com.galrivio.aldowaysri.Podcast23096";
				int count = classNames.length;
				for (int i = 0; i < count; ++i) {
					if (thisName.equals(fullName + classNames[i])) {
						classIndex = i;
						break outer;
					}
				}
			}
		}

		// Restore instance state
		if (savedInstanceState != null) {
			// The restored index is shown later in onStart, after the playlist has been loaded.
			trackIndex = savedInstanceState.getInt(KEY_TRACK_INDEX);
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast23096_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}

		// The same ad load runs again from onDelayedAdLoad.
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAdLayout);

		// Set volume control stream type for the Activity
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		this.applyTintColor(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAdLayout);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Without a cache service or playlist only the header is set. Items that are not downloadable
	 * or already downloaded get Play, Pause and Stop; others get download, cancel and stream
	 * choices plus Pause and Stop; Rewind and Delete depend on progress and download state.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService == null || playlist == null) return;

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null || item.isDownloadable() == false || cacheService.isDownloaded(getCurrentUri()) == true) {
			if (audioService == null) {
				// Add Play option
				if (isPlayingCurrentTrack() == false || audioService.isPlaying() == false) {
					addMenuItem(menu, ID_PLAY, R.string.audio_context_menu_play);
				}
			} else {
				if (isPlayingCurrentTrack() == false || audioService.isPlaying() == false) {
					addMenuItem(menu, ID_PLAY, R.string.audio_context_menu_play);
				}
				if (isPlayingCurrentTrack() == true && audioService.isPlaying() == true) {
					addMenuItem(menu, ID_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() == true && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, ID_STOP, R.string.audio_context_menu_stop);
				}
			}
		} else {
			if (downloadsEnabled) {
				if (canDownload(getCurrentUri())) {
					addMenuItem(menu, ID_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, ID_DOWNLOAD, R.string.audio_context_menu_download);
				}
			}
			if (isQueuedOrDownloading(getCurrentUri())) {
				addMenuItem(menu, ID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
			}

			// Add Stream option
			String uri = getCurrentUri();
			boolean canStream = false;
			if (cacheService != null) {
				CacheItem.CacheState state = cacheService.getStatus(uri);
				// Streaming is offered unless the item is already streaming, downloading,
				// downloaded, playing or paused.
				canStream = state != CacheItem.CacheState.STREAMING &&
						state != CacheItem.CacheState.DOWNLOADING &&
						state != CacheItem.CacheState.DOWNLOADED &&
						state != CacheItem.CacheState.PLAYING &&
						state != CacheItem.CacheState.PAUSED;
			}
			if (canStream) {
				addMenuItem(menu, ID_STREAM, R.string.audio_context_menu_stream);
			}
			if (isPlayingCurrentTrack() == true && audioService.isPlaying() == true) {
				addMenuItem(menu, ID_PAUSE, R.string.audio_context_menu_pause);
			}
			if (isPlayingCurrentTrack() == true && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, ID_STOP, R.string.audio_context_menu_stop);
			}
		}
		// Rewind appears only when the bar is past the start.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(menu, ID_REWIND, R.string.audio_context_menu_rewind);
		}
		if (cacheService.isDownloaded(getCurrentUri())) {
			addMenuItem(menu, ID_DELETE, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Runs the chosen context action for the shown episode, using the bound services when
	 * available and intents to the cache service otherwise.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case ID_PLAY:
				startPlayback(playerMode);
				this.getActivityTitleForAnalytics();
				break;
			case ID_PAUSE:
				if (isPlayingCurrentTrack() == true) {
					pausePlayback();
				}
				break;
			case ID_STOP:
				if (isPlaylistActive() == true) {
					Intent intent = new Intent("com.galrivio.aldowaysri.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
			case ID_STREAM:
				startPlayback(PlayMode.STREAM);
				this.getActivityTitleForAnalytics();
				break;
			case ID_DOWNLOAD:
				if (cacheService != null) {
					// Without a bound cache service the request goes to it as a DOWNLOAD intent
					// with autoplay off.
					cacheService.download(getCurrentUri(), false);
				} else {
					Intent intent = new Intent("com.galrivio.aldowaysri.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.galrivio.aldowaysri.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.galrivio.aldowaysri.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			case ID_CANCEL_DOWNLOAD:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}
				break;
			case ID_DOWNLOAD_AND_PLAY: {
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						// Create playback action to trigger when download is complete
						int requestCode = IdGenerator.next();
						PendingIntent pendingIntent = Podcast23096.createPlayPendingIntent(this, playlist, trackIndex, trackItem.title, requestCode);
						if (cacheService != null) {
							cacheService.startDownload(getCurrentUri(), false, true, pendingIntent);
						} else {
							Intent intent = new Intent("com.galrivio.aldowaysri.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.galrivio.aldowaysri.extra.FROM_URI", getCurrentUri());
							intent.putExtra("com.galrivio.aldowaysri.extra.AUTOPLAY", true);
							intent.putExtra("com.galrivio.aldowaysri.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						this.getActivityTitleForAnalytics();
					}
				}
				break;
			}
			// Rewinds only when the service holds this playlist. The cache progress reset applies
			// to the playlist's current item, while the bar is zeroed only if the service is on
			// the shown track.
			case ID_REWIND:
				if (isPlaylistActive() == true) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem playlistItem = playlist.getCurrentItem();
						if (playlistItem != null) {
							cacheService.setProgress(playlistItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingCurrentTrack() == true) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			case ID_DELETE:
				if (cacheService != null) {
					cacheService.deleteCache(getCurrentUri());
				} else {
					Intent intent = new Intent("com.galrivio.aldowaysri.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.galrivio.aldowaysri.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Captures the goto, download, cancel and delete items for later visibility updates, then
	 * either promotes share to an always-visible action with its icon or removes it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Recomputes item visibility on every menu preparation. Goto-track is visible when the service
	 * holds this playlist and its current index is set and differs from the shown one.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int serviceIndex = playlist.getCurrentIndex();
				boolean gotoVisible = samePlaylist && serviceIndex != -1 && serviceIndex != trackIndex;
				gotoTrackItem.setVisible(gotoVisible);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}

		if (downloadsEnabled && cacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			// Same test as updateMenuItems, but here the cancel item also covers queued downloads
			// and the whole group also requires downloadsEnabled.
			boolean canDownloadFlag = item != null && item.isDownloadable() && cacheService.isDownloaded(uri) == false;

			if (downloadItem != null) {
				downloadItem.setVisible(canDownloadFlag && canDownload(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canDownloadFlag && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(canDownloadFlag && cacheService.isDownloaded(getCurrentUri()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}



	/**
	 * Handles toolbar actions; every case except default returns true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			// Jumps to the track the playlist has as current, with a toast when there is none or
			// no playlist at all.
			case R.id.goto_current_track: {
				int index = -1;
				if (playlist != null) {
					index = playlist.getCurrentIndex();
					if (index != -1) {
						showTrack(index);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.stop:
				if (isPlaylistActive() == true) {
					startService(new Intent("com.galrivio.aldowaysri.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				}
				break;
			case R.id.rewind:
				if (isPlaylistActive() == true) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem playlistItem = playlist.getCurrentItem();
						if (playlistItem != null) {
							cacheService.setProgress(playlistItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingCurrentTrack() == true) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			case R.id.download:
				if (cacheService != null) {
					cacheService.download(getCurrentUri(), false);
				} else {
					intent = new Intent("com.galrivio.aldowaysri.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.galrivio.aldowaysri.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.galrivio.aldowaysri.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}
				break;
			case R.id.delete:
				if (cacheService != null) {
					cacheService.deleteCache(getCurrentUri());
				} else {
					intent = new Intent("com.galrivio.aldowaysri.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.galrivio.aldowaysri.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				break;
			// Builds "title (artist, album, date) uri" from whatever parts exist. For example,
			// title Ep 5 with only album Season 2 gives "Ep 5 (Season 2) " followed by the uri; a
			// date that cannot be parsed adds nothing inside the parentheses.
			case R.id.share: {
				String shareText = "";
				String title = getTitle().toString();
				String text = title;
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(trackIndex);
					if (playlistItem != null) {
						String trackTitle = playlistItem.title;
						String artist = playlistItem.artist;
						String album = playlistItem.album;
						String date = playlistItem.pubDate;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = date != null && date.length() > 0;
						if (hasArtist || hasAlbum || hasDate) {
							trackTitle += " (";
							if (hasArtist) {
								trackTitle += artist;
								if (hasAlbum) {
									trackTitle += ", " + album;
								}
								if (hasDate) {
									Date parsedDate = DateParser.parse(date);
									if (parsedDate != null) {
										trackTitle += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								trackTitle += album;
								if (hasDate) {
									Date parsedDate = DateParser.parse(date);
									if (parsedDate != null) {
										trackTitle += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date parsedDate = DateParser.parse(date);
								if (parsedDate != null) {
									trackTitle += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							trackTitle += ")";
						}
						trackTitle += " ";
						trackTitle += playlistItem.uri;

						shareText = trackTitle;
					}
					// With a playlist but no item at trackIndex, text becomes the empty shareText
					// instead of the activity title.
					text = shareText;
				}
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The composed text is wrapped by the listening_to string before being sent as
				// plain text.
				String message = getString(R.string.listening_to, text);
				intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
				startActivity(intent);
				break;
			}
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	// ========================================================================
	// Lifecycle
	// ========================================================================

	@Override
	public void onStart() {
		super.onStart();

		// Restore current playlist
		if (playlist == null) {
			playlist = Podcast23096_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			int index = trackIndex;
			// A saved or earlier index takes precedence over the launching intent's TRACK_INDEX.
			if (index != -1) {
				showTrack(index);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}

		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// The playback service is only bound here, not started; startAudioService starts it once
		// the user plays.
		if (audioConnected == false && audioBindRequested == false) {
			// Bind to audio service to handle playback
			audioBindRequested = true;
			Intent intent = new Intent("com.galrivio.aldowaysri.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.galrivio.aldowaysri.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (cacheBound == false && cacheBindRequested == false) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.galrivio.aldowaysri.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is both started and bound, the binding with BIND_IMPORTANT.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else {
			// When the cache service is still bound, the cache files are reloaded directly because
			// onServiceConnected will not run again.
			if (cacheBound) {
				if (cacheService != null) {
					cacheService.setCurrentFile("audio_cache.dat");
					cacheService.loadAndMerge("Podcast23096_cache.dat");
				}
			}
		}

		// Each receiver is created and registered only when null; onStop unregisters it and sets
		// it back to null, so every start registers exactly once.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.galrivio.aldowaysri.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.galrivio.aldowaysri.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.galrivio.aldowaysri.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.galrivio.aldowaysri.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.galrivio.aldowaysri.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (downloadReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.galrivio.aldowaysri.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.galrivio.aldowaysri.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.galrivio.aldowaysri.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.galrivio.aldowaysri.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				broadcastManager.registerReceiver(downloadReceiver, intentFilter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.galrivio.aldowaysri.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.galrivio.aldowaysri.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.galrivio.aldowaysri.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.galrivio.aldowaysri.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.galrivio.aldowaysri.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.galrivio.aldowaysri.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.galrivio.aldowaysri.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.galrivio.aldowaysri.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, intentFilter);
			}
		}

		// Update progress bar
		updateSeekBar();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * The cache is saved before unbinding, while cacheService still refers to the bound service;
	 * it is null if the binding never completed.
	 */
	@Override
	public void onStop() {
		super.onStop();

		AudioCacheService.requestSave(this, cacheService);

		if (audioBindRequested) {
			unbindService(audioConnection);
			audioConnected = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloadReceiver != null) {
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Cleared so these views are looked up again after a restart.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_TRACK_INDEX, trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Replaces the stored intent so later getIntent calls see the new one, adopts the manager's
	 * current playlist when it has one, and shows the requested track if the intent carries one.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist currentPlaylist = Podcast23096_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	// ========================================================================
	// Inner and Anonymous classes
	// ========================================================================

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galrivio.aldowaysri.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.galrivio.aldowaysri.extra.STATE");
				int playerType = intent.getIntExtra("com.galrivio.aldowaysri.extra.PLAYER_TYPE", 0);
				AudioItem broadcastItem = intent.getParcelableExtra("com.galrivio.aldowaysri.extra.CURRENT_ITEM");
				// Only type-2 broadcasts about the item the playlist has as current, which must
				// also be the shown track, update the playback state; anything else falls to the
				// reset branch.
				boolean doProcess = playerType == 2 && playlist != null && broadcastItem != null;
				if (doProcess) {
					doProcess = playlist.getCurrentIndex() == trackIndex;
					if (doProcess) {
						doProcess = broadcastItem.isSameItem(playlist.getCurrentItem());
					}
				}
				if (doProcess) {
					// stateString must be the name of a PlayerState constant; valueOf throws
					// otherwise, including for null.
					AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
					updatePlayPauseButtons(state == AudioService.PlayerState.Playing);
					if (state == AudioService.PlayerState.Playing) {
						updateSeekBar();
						startBlinking();

						CacheItem.CacheState defaultState = CacheItem.CacheState.PLAYING;
						String uri = getCurrentUri();
						updateStatusText(resolveCacheState(uri, defaultState));
					} else if (state == AudioService.PlayerState.Paused) {
						stopBlinking();

						updateStatusText(CacheItem.CacheState.PAUSED);
					} else if (state == AudioService.PlayerState.Stopped) {
						resetProgress();
						startBlinking();

						CacheItem.CacheState defaultState = CacheItem.CacheState.STOPPED;
						String uri = getCurrentUri();
						updateStatusText(resolveCacheState(uri, defaultState));
					} else if (state == AudioService.PlayerState.Preparing) {
						startBlinking();

						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isDownloadable()) {
								if (cacheService == null || cacheService.isDownloaded(item.uri) == false) {
									String message = getString(R.string.buffering);
									setStatusMessage(message);
								}
							}
						}
					}
					// Goto-track visibility is refreshed only when playback starts.
					if (AudioService.PlayerState.valueOf(stateString) == AudioService.PlayerState.Playing) {
						updateGotoTrackVisibility();
					}
				} else {
					// A broadcast about another player or track shows this episode as stopped:
					// zero progress, play button and blinking time.
					resetProgress();
					updatePlayPauseButtons(false);
					startBlinking();
				}

			} else if ("com.galrivio.aldowaysri.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates apply only when the FILE extra equals the shown uri; the
				// position is also written to the cache as the item's progress.
				String fileName = intent.getStringExtra("com.galrivio.aldowaysri.extra.FILE");
				boolean isCurrentFile = isCurrentFile(fileName);
				if (isCurrentFile) {
					int seekPosition = intent.getIntExtra("com.galrivio.aldowaysri.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormat.formatTime(seekPosition));
					}
					if (cacheService != null) {
						cacheService.setProgress(fileName, seekPosition);
					}
				}
			} else if ("com.galrivio.aldowaysri.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Do nothing
			} else if ("com.galrivio.aldowaysri.broadcast.TRACK_CHANGED".equals(action)) {
				// Matches the extra key used by startPlayback for the track index.
				int index = intent.getIntExtra("com.galrivio.aldowaysri.extra.TRACK_INDEX", -1);
				// Follows the service to its new track in this playlist. For -1 or an index with no
				// item, showTrack returns without changes.
				if (index != Podcast23096_Episode.this.trackIndex && isPlaylistActive()) {
					showTrack(index);
				}
			} else if ("com.galrivio.aldowaysri.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the playback service is bound.
				if (audioService != null) {
					updateStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Receives cache broadcasts; apart from LOADED, each is acted on only when its uri equals the
	 * shown episode's uri.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galrivio.aldowaysri.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.galrivio.aldowaysri.extra.FILENAME");
				if (filename != null) {
					// Either cache file finishing its load can change download state, so the menu
					// items are refreshed.
					if (filename.equals("audio_cache.dat") ||
							filename.equals("Podcast23096_cache.dat")) {
						updateMenuItems();
					}
				}
			} else if ("com.galrivio.aldowaysri.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.galrivio.aldowaysri.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String uri = getCurrentUri();
					if (fromUri.equals(uri)) {
						updateMenuItems();
					}
				}
			} else if ("com.galrivio.aldowaysri.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.galrivio.aldowaysri.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.galrivio.aldowaysri.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String uri = getCurrentUri();
					if (fromUri.equals(uri)) {
						hideDownloadProgress();
						updateMenuItems();
						updateStatusText(CacheItem.CacheState.DOWNLOADED);

						// A completed download records the service's position along with
						// DOWNLOADED, or only the status when there is no bound service to report
						// a position.
						if (cacheService != null && playlist != null) {
							int position = -1;
							if (audioService != null) {
								position = audioService.getPosition();
							}
							if (position != -1) {
								cacheService.setProgressAndStatus(fromUri, position, CacheItem.CacheState.DOWNLOADED);
							} else {
								cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.galrivio.aldowaysri.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.galrivio.aldowaysri.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String uri = getCurrentUri();
					if (fromUri.equals(uri)) {
						setStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null) {
							// The deleted message stays for 4500 ms, then the status returns to
							// playing, paused or the cached state, and the menu items are
							// refreshed.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// Set status back to PLAYING, PAUSED or the cached status
									if (audioService != null) {
										if (audioService.isPlaying()) {
											updateStatusText(CacheItem.CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											updateStatusText(CacheItem.CacheState.PAUSED);
										} else if (cacheService != null) {
											updateStatusText(cacheService.getStatus(getCurrentUri()));
										}
									} else if (cacheService != null) {
										updateStatusText(cacheService.getStatus(getCurrentUri()));
									}
									updateMenuItems();
								}
							}, 4500);
						}
						Toast.makeText(Podcast23096_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.galrivio.aldowaysri.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.galrivio.aldowaysri.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String uri = getCurrentUri();
					if (fromUri.equals(uri)) {
						updateStatusText(CacheItem.CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ("com.galrivio.aldowaysri.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.galrivio.aldowaysri.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String uri = getCurrentUri();
					if (fromUri.equals(uri)) {
						String errorMessage = intent.getStringExtra("com.galrivio.aldowaysri.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							updateStatusText(CacheItem.CacheState.ERROR);
						}
						updateMenuItems();
					}
				}
			} else if ("com.galrivio.aldowaysri.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.galrivio.aldowaysri.extra.FILE");
				if (file != null && file.length() > 0) {
					String uri = getCurrentUri();
					if (file.equals(uri)) {
						String stateName = intent.getStringExtra("com.galrivio.aldowaysri.extra.STATUS");
						if (stateName != null) {
							// stateName must name a CacheState constant; valueOf throws otherwise.
							CacheItem.CacheState value = CacheItem.CacheState.valueOf(stateName);
							updateStatusText(value);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Receives downloader broadcasts for progress, cancellation and errors, each acted on only for
	 * the shown episode's uri.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galrivio.aldowaysri.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.galrivio.aldowaysri.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String uri = getCurrentUri();
					if (fromUri.equals(uri)) {
						long bytesCompleted = intent.getLongExtra("com.galrivio.aldowaysri.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.galrivio.aldowaysri.extra.TOTAL_BYTES", 0);
						// With a known total, both a message and the progress bar are shown; with
						// a total of 0 only the downloaded byte count is shown.
						if (totalBytes > 0) {
							String message = TimeFormat.formatDownloadProgress(context, bytesCompleted, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusMessage(message);
							// Both byte counts go through the same formatBytes call, so they share
							// one scale, and the bar is hidden once converted progress reaches the
							// converted total.
							int maxSize = TimeFormat.formatBytes(totalBytes);
							int progress = TimeFormat.formatBytes(bytesCompleted);
							boolean visible = progress < maxSize;
							if (downloadProgress == null) {
								downloadProgress = findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(maxSize);
								downloadProgress.setProgress(progress);
								downloadProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
							}
						} else {
							String message = TimeFormat.formatDownloadBytes(context, bytesCompleted, context.getString(R.string.downloading_x_bytesize));
							setStatusMessage(message);
						}
						updateMenuItems();
					}
				}
			} else if ("com.galrivio.aldowaysri.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.galrivio.aldowaysri.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String uri = getCurrentUri();
					if (fromUri.equals(uri)) {
						updateStatusText(CacheItem.CacheState.CANCELLED);

						hideDownloadProgress();
						updateMenuItems();
					}
				}
			} else if ("com.galrivio.aldowaysri.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.galrivio.aldowaysri.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String uri = getCurrentUri();
					if (fromUri.equals(uri)) {
						String errorMessage = intent.getStringExtra("com.galrivio.aldowaysri.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							updateStatusText(CacheItem.CacheState.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Pause button and container click handler; pausePlayback does nothing unless the service is
	 * on this track.
	 */
	final class PauseClickListener implements View.OnClickListener {
		PauseClickListener() {
		}
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * Play click handler; starts playback in the preferred mode read in onStart.
	 */
	final class PlayClickListener implements View.OnClickListener {
		PlayClickListener() {
		}
		@Override
		public void onClick(View view) {
			startPlayback(playerMode);
			getActivityTitleForAnalytics();
		}
	}
}

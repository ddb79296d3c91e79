/*
 * Loads, expands and saves a Playlist in the background, one queued intent at a time on the
 * IntentService worker thread, and reports each outcome as a local broadcast. onHandleIntent
 * dispatches on the action: LOAD reads a stored playlist through Playlist.PlaylistStore, EXPAND
 * appends tracks from string-array resources with Playlist.PlaylistBuilder, and SAVE writes the
 * current playlist. Each status change is kept both in a volatile field and in private shared
 * preferences, so other components can poll it through readStatus and the is… helpers. The static
 * currentPlaylist holds the last loaded or expanded playlist, which EXPAND and SAVE read. CANCEL
 * acts in onStartCommand on the main thread, so it can reach a job already running.
 */
package com.galrivio.aldowaysri;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio152728_PlaylistManager extends IntentService {
	/**
	 * The indented EXTRA_ constants under each action are the extras read for it; EXTRA_FILENAME
	 * is also read by EXPAND and SAVE and is put into broadcasts.
	 */
	public final static String ACTION_LOAD = "com.galrivio.aldowaysri.Audio152728.PlaylistManager.action.LOAD";
		public final static String EXTRA_MAX_AGE_MILLISECS = "com.galrivio.aldowaysri.PlaylistManager.extra.MAX_AGE_MILLISECS";
		public final static String EXTRA_FILENAME = "com.galrivio.aldowaysri.PlaylistManager.extra.FILENAME";
		/**
		 * 86400000 ms is 24 hours; it applies only when a LOAD intent carries no max-age extra.
		 */
		public final static long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	public final static String ACTION_EXPAND = "com.galrivio.aldowaysri.Audio152728.PlaylistManager.action.EXPAND";
		public final static String EXTRA_FILES_RES_ID = "com.galrivio.aldowaysri.PlaylistManager.extra.FILES_RES_ID";
		public final static String EXTRA_TITLES_RES_ID = "com.galrivio.aldowaysri.PlaylistManager.extra.TITLES_RES_ID";
		public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.galrivio.aldowaysri.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		public final static String EXTRA_TRACK_TYPES_RES_ID = "com.galrivio.aldowaysri.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.galrivio.aldowaysri.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String ACTION_SAVE = "com.galrivio.aldowaysri.Audio152728.PlaylistManager.action.SAVE";
	public final static String ACTION_CANCEL = "com.galrivio.aldowaysri.Audio152728.PlaylistManager.action.CANCEL";	
	/**
	 * These actions go through LocalBroadcastManager, so only receivers in this process get them;
	 * EXTRA_STATUS carries a PlaylistStatus name and EXTRA_PLAYLIST_ID a playlist id.
	 */
	public final static String BROADCAST_ERROR = "com.galrivio.aldowaysri.Audio152728.PlaylistManager.broadcast.ERROR";
	public final static String BROADCAST_PLAYLIST_LOADED = "com.galrivio.aldowaysri.Audio152728.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = "com.galrivio.aldowaysri.Audio152728.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = "com.galrivio.aldowaysri.Audio152728.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.galrivio.aldowaysri.Audio152728.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		public final static String EXTRA_STATUS = "com.galrivio.aldowaysri.PlaylistManager.extra.STATUS";
		public final static String EXTRA_PLAYLIST_ID = "com.galrivio.aldowaysri.PlaylistManager.extra.PLAYLIST_ID";
		
	/**
	 * Status is stored under PREFERENCES_KEY_STATUS in a private preferences file of this name;
	 * getPreferencesName returns this name with the separator appended, which is a different
	 * string.
	 */
	private final static String SHARED_PREFERENCES_NAME = "com.galrivio.aldowaysri.Audio152728.PlaylistManager";
	private final static String SHARED_PREFERENCES_NAME_SEPARATOR = ".";
	private final static String PREFERENCES_KEY_STATUS = "STATUS";
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * store and expander hold the job in progress so cancel and destroy can reach it; each LOAD or
	 * SAVE replaces store and each EXPAND replaces expander.
	 */
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistBuilder expander;
	private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    
    
    @Override
    public void onCreate() {
	    super.onCreate();
	    
	    this.broadcaster = LocalBroadcastManager.getInstance( this );
    }
	
    @Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
    	if( intent != null ) {
			final String action = intent.getAction();
			// CANCEL takes effect at once instead of waiting its turn in the queue: it sets the
			// flag checked around LOAD and EXPAND, marks the store CANCELLED, cancels the builder,
			// then calls stopSelf.
			if ( ACTION_CANCEL.equals( action ) ) {
				this.cancelled = true;
				if( this.store != null )
					this.store.state = Playlist.PlaylistStore.State.CANCELLED;
				if( this.expander != null )
					this.expander.cancel();
				stopSelf();
			}
		}
		// The intent is still handed on, so CANCEL is also queued for onHandleIntent, which does
		// nothing with it.
		return super.onStartCommand( intent, flags, startId );
	}
    
	@Override
	public void onDestroy() {
		// While status is SAVING the store is left alone, so a save in progress is not marked
		// cancelled; otherwise a running or pending store is cancelled. The builder is cancelled
		// whatever the status.
		if( this.status != PlaylistStatus.SAVING ) {
			if( this.store != null ) {
				if( this.store.isRunning() || this.store.isPending() ) {
					this.store.state = Playlist.PlaylistStore.State.CANCELLED;
				}
			}
		}
		if( this.expander != null ) {
			if( this.expander.isRunning() || this.expander.isPending() ) {
				this.expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	public Audio152728_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super( "Audio152728_PlaylistManager" );
	}

	// A max age of 0 skips the staleness check when loading.
	static Intent getLoadIntent( Context context, String filename ) {
		// Explicit intent for this service class with ACTION_LOAD and no data URI.
		final Intent intent = new Intent( ACTION_LOAD, null, context, Audio152728_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return intent;
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals( action ) ) {
				// LOADING is stored first, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				final long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS );
				
				// A null or empty filename fails at once with ERROR_LOADING; a null filename is
				// left out of the error broadcast.
				if( filename == null || "".equals( filename ) ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
					return;
				}
				
				// loadPlaylist sets the outcome status itself and returns a playlist only after
				// setting FRESH; a cancelled or failed store returns null with status still
				// LOADING.
				Playlist playlist = loadPlaylist( filename, maxAgeMillis );
				
				// Cancellation is checked after loading and overrides any result, so a loaded
				// playlist is dropped without becoming current, though loadPlaylist has already
				// passed it to AudioService.
				if( this.cancelled || ( this.store != null && this.store.isCancelled() )
				    || ( this.expander != null && this.expander.isCancelled() ) ) 
				{
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( filename, null );
					return;
				}

				// currentPlaylist is set before the broadcast is sent, so a receiver calling
				// getCurrentPlaylist gets this playlist.
				if( playlist != null ) {
					if( playlist != null ) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						currentPlaylist = playlist;
						broadcastIntent.putExtra( EXTRA_FILENAME, filename );
						broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
						this.broadcaster.sendBroadcast( broadcastIntent );
					}
				}
				else {
					// The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
					// apart; it reads LOADING when the store failed without throwing.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
					broadcastIntent.putExtra( EXTRA_STATUS, this.status.name() );
					broadcastIntent.putExtra( EXTRA_FILENAME, filename );
					this.broadcaster.sendBroadcast( broadcastIntent );
				}
			}
			else if ( ACTION_EXPAND.equals( action ) ) {
				setStatus( PlaylistStatus.EXPANDING );
				
				// EXPAND extends whatever currentPlaylist holds; with none it fails with
				// ERROR_EXPANDING and an error broadcast with neither filename nor id.
				final Playlist current = getCurrentPlaylist();
				String playlistId = null;
				if( current != null )
					playlistId = current.id;
				else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
					return;
				}

				// A missing resource id defaults to 0, and getStringArray throws
				// Resources.NotFoundException for an id that does not exist.
				final int filesResId  = intent.getIntExtra( EXTRA_FILES_RES_ID,  0 );
				final int titlesResId  = intent.getIntExtra( EXTRA_TITLES_RES_ID,  0 );
				final int descriptionsResId  = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID,  0 );
				final int trackTypesResId  = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID,  0 );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// An empty filename turns saving off; a missing (null) filename with the flag set
				// still reaches savePlaylist, which then reports ERROR_SAVING.
				final boolean saveAfterExpanding = "".equals( filename) ? false : intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, 
						false );
				
				Playlist playlist = null;
				// Only the flag set by CANCEL is checked before building; a cancel that arrives
				// during building is caught by expander.isCancelled below.
				if( this.cancelled ) {
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, current.id );
					return;
				}
				else {
					Resources resources = getResources();
					if( resources != null ) {
						// The builder starts from the current playlist's id, title, track arrays
						// and activity class name; addTracks then adds the four resource arrays
						// and build returns the new Playlist.
						this.expander = new Playlist.PlaylistBuilder( current.id, current.title );
						if( this.expander != null ) {
							final String[] resourceFiles = resources.getStringArray( filesResId );
							final String[] resourceTitles = resources.getStringArray( titlesResId );
							final String[] resourceDescriptions = resources.getStringArray( descriptionsResId );
							final String[] resourceTrackTypes = resources.getStringArray( trackTypesResId );
							
							this.expander.files = current.files;
							this.expander.titles = current.titles;
							this.expander.descriptions = current.descriptions;
							this.expander.trackTypes = current.trackTypes;
							this.expander.activityClassName = current.fullClassName;
							playlist = this.expander.addTracks( resourceFiles, resourceTitles, 
				            	    resourceDescriptions, resourceTrackTypes ).build();
						}
					}
				}
				
				// A cancel that lands while building discards the result, even a non-null
				// playlist.
				if( this.expander != null && this.expander.isCancelled() ) {
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlistId );
					return;
				}
				
				// AudioService gets the expanded playlist after status becomes EXPANDED and before
				// the broadcast and the currentPlaylist update.
				if( playlist != null ) {
					setStatus( PlaylistStatus.EXPANDED );
					AudioService.onPlaylistExpanded( playlist );
				}
				else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, playlistId );
					return;
				}
				
				if( playlist != null ) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
					currentPlaylist = playlist;
					broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
					this.broadcaster.sendBroadcast( broadcastIntent );
				}
				
				// Saving runs on the same worker thread right after the broadcast, moving status
				// on to SAVING and then SAVED or ERROR_SAVING.
				if( saveAfterExpanding ) {
					savePlaylist( playlist, filename );
				}
			}
			else if ( ACTION_SAVE.equals( action ) ) {
				setStatus( PlaylistStatus.SAVING );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// SAVE writes whatever currentPlaylist holds at this point; if it is null,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist( getCurrentPlaylist(), filename );
			}
			else if ( ACTION_CANCEL.equals( action ) ) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	public static String getPreferencesName() {
		return SHARED_PREFERENCES_NAME + SHARED_PREFERENCES_NAME_SEPARATOR;
	}

	private void saveStatus( String key, PlaylistStatus value ) {
		final SharedPreferences sp = getSharedPreferences( SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE );
		if( sp != null ) {
			final SharedPreferences.Editor e = sp.edit();
			if( e != null ) {
				e.putString( key, value.name() );
				// commit writes synchronously, so once it returns, readStatus called from another
				// component sees the new value.
				e.commit();
			}
		}
	}

	/**
	 * The status field is assigned only here, so the field and the stored copy always change
	 * together.
	 */
	private void setStatus( PlaylistStatus status ) {
		this.status = status;
		saveStatus( PREFERENCES_KEY_STATUS, status );
	}
	
	static PlaylistStatus readStatus( ContextWrapper ctx ) {
		// With no stored key the result is UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = ctx.getSharedPreferences( SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE );
		if( sp != null ) {
			if( sp.contains( PREFERENCES_KEY_STATUS ) ) {
				final String statusStr = sp.getString( PREFERENCES_KEY_STATUS,
						PlaylistStatus.UNKNOWN.name() );
				// valueOf throws if the stored string no longer names a PlaylistStatus constant, so
				// renaming constants affects values already saved.
				status = PlaylistStatus.valueOf( statusStr );
			}
		}
		
		return status;
	}
	
	static void setCurrentPlaylist( Playlist p ) {
		currentPlaylist = p;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the store loaded without error or cancel and its timestamp is
	 * within maxAgeMillis of the start time.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillis ) {
		Playlist playlist = null;
		this.store = new Playlist.PlaylistStore();
		if( this.store != null ) {
			try {
				// The time is read before load, so time spent loading does not count toward the
				// age. Example: with maxAgeMillis 86400000, a timestamp 90000000 ms old gives age
				// 90000000, which is STALE; a timestamp in the future gives a negative age, also
				// STALE.
				final long currentTime = System.currentTimeMillis();
				this.store.load( this, filename );
				if( this.store.isCancelled() || this.store.hasError() ) {
					return playlist;
				}
				final long age = (currentTime - this.store.timestamp);
				if( maxAgeMillis > 0 && ( age < 0 || age > maxAgeMillis ) ) {
					setStatus( PlaylistStatus.STALE );
					return playlist;
				}
				playlist = this.store.createPlaylist( this );
				setStatus( PlaylistStatus.FRESH );
				// PlaylistStatus is FRESH before AudioService is told about the playlist.
				AudioService.onPlaylistLoaded( playlist );
			} catch( FileNotFoundException e ) {
				// A missing file, caught ahead of the IOException it extends, gives NOT_FOUND
				// without a stack trace.
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch( IOException e ) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
			
		return playlist;
	}
	
	private void savePlaylist( Playlist pl, String filename ) {
		// A null playlist or a null or empty filename fails with ERROR_SAVING before any store is
		// created.
		if( pl == null || filename == null || "".equals( filename ) ) {
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}
		
		setStatus( PlaylistStatus.SAVING );
		// The new store replaces any earlier one while status is SAVING, so onDestroy leaves it
		// running.
		this.store = new Playlist.PlaylistStore( pl );
		if( this.store != null ) {
			try {
				this.store.save( this, filename );
				setStatus( PlaylistStatus.SAVED );
				broadcastPlaylistSaved( filename );
			} catch( IOException e ) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_SAVING );
				broadcastError( filename, null );
			}
		}
	}
	
	private void broadcastPlaylistSaved( String filename ) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( BROADCAST_PLAYLIST_SAVED );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( EXTRA_FILENAME, filename );
		this.broadcaster.sendBroadcast( broadcastIntent );
	}

	private void broadcastError( String filename, String playlistId ) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( BROADCAST_ERROR );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		// Error broadcasts always carry the current status name; filename and playlist id are
		// added only when non-null, so receivers must allow for either being absent.
		broadcastIntent.putExtra( EXTRA_STATUS, this.status.name() );
		if( filename != null )
			broadcastIntent.putExtra( EXTRA_FILENAME, filename );
		if( playlistId != null )
			broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		this.broadcaster.sendBroadcast( broadcastIntent );
	}
	
	static boolean isLoadingOrExpanding( ContextWrapper ctx ) {
		// These helpers read the stored status, not the field, so they work from any
		// ContextWrapper whether or not this service is running.
		final PlaylistStatus status = readStatus( ctx );
		if( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING )
			return true;
		return false;
	}
	
	static boolean isSavingOrExpanding( ContextWrapper ctx ) {
		final PlaylistStatus status = readStatus( ctx );
		if( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING )
			return true;
		return false;
	}

	static boolean isExpanding( ContextWrapper ctx ) {
		final PlaylistStatus status = readStatus( ctx );
		if( status == PlaylistStatus.EXPANDING )
			return true;
		return false;
	}
}

/*
 * An IntentService that loads, expands and saves Playlist objects on its worker thread, choosing
 * the job from the intent's action and reporting each outcome as a local broadcast. Every step
 * records a PlaylistStatus twice: in a volatile field and in a private shared preference, so other
 * components can poll progress through readStatus and its helpers without binding to the service.
 * The static currentPlaylist is the hand-off between jobs: LOAD and EXPAND set it, EXPAND reads it
 * as its source, and SAVE writes it out. Cancellation arrives through onStartCommand and sets
 * flags that the worker checks after each load or expansion.
 */
package com.ralnevel.albaloly;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevel.albaloly.Playlist.PlaylistExpander;
import com.ralnevel.albaloly.Playlist.PlaylistExpander.ExpanderState;
import com.ralnevel.albaloly.Playlist.PlaylistFile;
import com.ralnevel.albaloly.Playlist.PlaylistFile.PlaylistFileState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

	static final String ACTION_PREFIX = "com.ralnevel.albaloly.Audioplayer_1599482092_6199e24df3.PlaylistManager.";
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	static final String PREF_NAME = "com.ralnevel.albaloly.Audioplayer_1599482092_6199e24df3.PlaylistManager";
	
	static final String PREF_STATUS = "STATUS";
	
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.ralnevel.albaloly.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.ralnevel.albaloly.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.ralnevel.albaloly.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.ralnevel.albaloly.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralnevel.albaloly.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralnevel.albaloly.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralnevel.albaloly.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	static final String EXTRA_PLAYLIST_ID = "com.ralnevel.albaloly.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.ralnevel.albaloly.PlaylistManager.extra.STATUS";

	/**
	 * Static and process-wide, so it outlives this service instance; it is set only just before a
	 * LOADED or EXPANDED broadcast, so receivers can read it from getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile PlaylistFile playlistFile;

	private volatile PlaylistExpander expander;
	
	/**
	 * Only ever set to true, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	
	static void setCurrentPlaylist(Playlist playlist) { 
		currentPlaylist = playlist;		
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored string that matches no enum
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
				PREF_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null 
				&& sharedPreferences.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(sharedPreferences.getString(
					PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Without this extra, onHandleIntent falls back to a one-day limit (24*60*60*1000 = 86,400,000
	 * ms), so load intents built here skip the staleness check.
	 */
	static Intent createLoadIntent(
			Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 
				0L);
		// MAX_AGE_MILLISEC == 0 means the age of the playlist 
		// file doesn't matter.
		return intent;
	}

	/**
	 * Returns null for a stale, failed, missing or cancelled file, setting STALE, ERROR_LOADING or
	 * NOT_FOUND; a cancelled load leaves the status for the caller to set. Example: load starts at
	 * 10,000 ms, file timestamp 4,000, max age 5,000, so age is 6,000 and the result is STALE; a
	 * timestamp later than the start gives a negative age, which is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
		Playlist playlist = null;
		
    	playlistFile = new PlaylistFile();

    	if (playlistFile != null)
    		try {
    			// Taken before load so the age is measured from when loading began, not after the
    			// read finished.
    			long startTime = System.currentTimeMillis();
    			playlistFile.load(this, filename);

    			if (!playlistFile.isCancelled() 
    					&& playlistFile.state != PlaylistFileState.FAILED) {

    				if (maxAgeMillisec > 0) {
    					long age = startTime - playlistFile.timestamp;
    					if (age < 0 || age > maxAgeMillisec) {
    						setStatus(PlaylistStatus.STALE);
    						return playlist;
    					}
    				}
    				// if maxAgeMillisec == 0, age of file does not matter.

    				playlist = new Playlist(playlistFile, this, (byte) 0);

    				setStatus(PlaylistStatus.FRESH);
    				
					// AudioService hears of the playlist before currentPlaylist is set and before
					// any broadcast is sent.
					AudioService.onPlaylistLoaded(playlist);
    			} else if (playlistFile.state == PlaylistFileState.FAILED) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		} catch (FileNotFoundException e) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}

		return playlist;
	}

	public PlaylistManager() {
		super("PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisec = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, (long)1 * 24 * 60 * 60 * 1000);

				if (filename != null && !"".equals(filename)) {

					// Service was started with a valid filename to load
					// playlist data from.

					Playlist playlist = loadPlaylist(filename, maxAgeMillisec);

					// Checked before the null test so a cancelled load reports CANCELLED_LOADING
					// through an error broadcast rather than a "not loaded" one.
					if (cancelled 
							|| (playlistFile != null && playlistFile.isCancelled()) 
							|| (expander != null && expander.isCancelled())) {
						
						// Loading or expanding was cancelled
						
						setStatus(PlaylistStatus.CANCELLED_LOADING); 
						broadcastError(filename, null);
						return;
					}

					if (playlist != null) {

						// Status is PlaylistStatus.FRESH

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(
								EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					else {
						// Deliver a "not loaded" intent along with the
						// current status
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is STALE, NOT_FOUND or ERROR_LOADING, as set by
						// loadPlaylist.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					// An empty/null filename has been passed
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);

				// Snapshot of the static field, so a load finishing meanwhile cannot change the
				// source halfway through.
				final Playlist source = currentPlaylist;

				if (source != null) {

					String playlistId = source.id;

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off, but a null filename passes this test and
					// later ends in ERROR_SAVING inside savePlaylist.
					boolean saveAfterExpanding = !"".equals(filename) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist = null;
					
					if (cancelled) {
						// Service was cancelled before it could begin expanding...
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else {
						final Resources res = getResources();
						if (res != null) {
						
							expander = new PlaylistExpander(
									source.id, source.name);
	
							if (expander != null) {
	
								// Lookup arrays of filenames etc. from resources 
	
								String[] filenameArray = res.getStringArray(
										intent.getIntExtra(
												EXTRA_FILES_RES_ID, 0));
	
								String[] titleArray = res.getStringArray(
										intent.getIntExtra(
												EXTRA_TITLES_RES_ID, 0));
	
								String[] descriptionArray = res.getStringArray(
										intent.getIntExtra(
												EXTRA_DESCRIPTIONS_RES_ID, 0));
	
								String[] trackTypeArray = res.getStringArray(
										intent.getIntExtra(
												EXTRA_TRACK_TYPES_RES_ID, 0));
	
								// Carries the source's metadata over so the built playlist keeps
								// its category, description, genre and options.
								expander.category = source.category;
								expander.description = source.description;
								expander.genre = source.genre;
								expander.options = source.options;
								playlist = expander.addTracks(
										filenameArray, titleArray, 
										descriptionArray, trackTypeArray)
											.build();
							}
						}
					}

					// Checked after build so a cancel arriving during expansion wins over a
					// playlist that was produced anyway.
					if (expander != null && expander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
						broadcastError(null, playlistId);
						return;
					}

					if (playlist != null) {

						setStatus(PlaylistStatus.EXPANDED);
					
						// AudioService receives the source playlist, not the newly built one.
						AudioService.onPlaylistExpanded(source);
					
						if (playlist != null) {

							// Broadcast that the playlist was expanded

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}

						// Saves the expanded playlist, not the source; savePlaylist sends its own
						// SAVED or ERROR broadcast after the EXPANDED one.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						} 
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Writes whatever the static playlist holds; if nothing was loaded or expanded
				// yet, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}

		}
	}
	
	/**
	 * Invalid arguments and IOException end on the same path: the catch nulls playlist so the
	 * closing check sets ERROR_SAVING and broadcasts the error, while success sets SAVED and
	 * broadcasts the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null 
				&& filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			try {
				playlistFile = new PlaylistFile(playlist);
				if (playlistFile != null) {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
			}
		}
		
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Unless a save is in progress, cancel a pending load
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null 
					&& (playlistFile.state == PlaylistFileState.EXPANDING
							|| playlistFile.state == PlaylistFileState.SAVING)) {
				playlistFile.state = PlaylistFileState.CANCELLED;
			}
		}
		if (expander != null 
				&& (expander.state == ExpanderState.EXPANDING
						|| expander.state == ExpanderState.WAITING)) { 
			expander.cancel();
		}
		super.onDestroy();
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * The current status name is always attached, so receivers can tell which job failed and why;
	 * filename and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * The field and the preference are updated together so in-process checks and readStatus agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, status);	
	}

	private void putStatus(String preference, PlaylistStatus status) {
		SharedPreferences sharedPreferences = 
				getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(preference, status.name());
				// commit writes synchronously, blocking the worker thread, so a readStatus call
				// right after sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Runs on the main thread, ahead of the queued work, so cancellation takes effect while a job
	 * is still running on the worker thread. The cancel intent is still passed to super, queued,
	 * and does nothing when it reaches onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Cancel any load or expansion in progress and stop the service
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = PlaylistFileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service triggers onDestroy, which cancels any expander that is still
			// expanding or waiting.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast with the default category. Every step records a
 * LoadState through setStatus, which keeps it in a volatile field and in a private preferences
 * file. The static helpers read that file, so any component can query the current state without a
 * service instance. ACTION_CANCEL is acted on in onStartCommand on the main thread, which raises
 * the cancelled flag and marks the current serializer and builder cancelled; the worker checks
 * those marks after each step. An expand is followed by a save of the expanded playlist when a
 * filename and the save flag are given.
 */
package com.mivorio.dev265723.app277530;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio38106_PlaylistManager extends IntentService
{
	//used constants
	// - actions
	public static final String ACTION_LOAD = "com.mivorio.dev265723.app277530.Radio38106.PlaylistManager.action.LOAD"; 
	public static final String ACTION_EXPAND = "com.mivorio.dev265723.app277530.Radio38106.PlaylistManager.action.EXPAND"; 
	public static final String ACTION_SAVE = "com.mivorio.dev265723.app277530.Radio38106.PlaylistManager.action.SAVE"; 
	public static final String ACTION_CANCEL = "com.mivorio.dev265723.app277530.Radio38106.PlaylistManager.action.CANCEL"; 
	// - outgoing broadcast actions
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev265723.app277530.Radio38106.PlaylistManager.broadcast.PLAYLIST_LOADED"; 
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev265723.app277530.Radio38106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; 
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev265723.app277530.Radio38106.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; 
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev265723.app277530.Radio38106.PlaylistManager.broadcast.PLAYLIST_SAVED"; 
	public static final String BROADCAST_ERROR = "com.mivorio.dev265723.app277530.Radio38106.PlaylistManager.broadcast.ERROR"; 
	// - extras
	public static final String EXTRA_PLAYLIST = "com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST"; 
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST_ID"; 
	public static final String EXTRA_FILENAME = "com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME"; 
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev265723.app277530.PlaylistManager.extra.MAX_AGE_MILLISECS"; 
	public static final String EXTRA_STATUS = "com.mivorio.dev265723.app277530.PlaylistManager.extra.STATUS"; 
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev265723.app277530.PlaylistManager.extra.FILES_RES_ID"; 
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev265723.app277530.PlaylistManager.extra.TITLES_RES_ID"; 
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev265723.app277530.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; 
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev265723.app277530.PlaylistManager.extra.TRACK_TYPES_RES_ID"; 
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev265723.app277530.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; 
	// - preference keys
	public static final String PREF_STATUS = "STATUS"; 
	
	/**
	 * Written by the worker thread and read by onDestroy on the main thread, hence volatile; it
	 * always holds the last value passed to setStatus.
	 */
	private volatile LoadState status = LoadState.UNKNOWN;
	/**
	 * Replaced with a new instance on every load and save; onStartCommand and onDestroy reach into
	 * it from the main thread to set its state to CANCELLED.
	 */
	private volatile PlaylistSerializer serializer;
	/**
	 * Set only by the expand path and kept afterwards, so its cancelled state is also checked by
	 * later loads in the same service instance.
	 */
	private volatile PlaylistBuilder builder;
	/**
	 * Only ever set to true, in onStartCommand; once set it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	
	public Radio38106_PlaylistManager()
	{
		super("Radio38106_PlaylistManager");
	}

	/**
	 * Returns the stored playlist only when it loads without cancel or failure and is fresh.
	 * Otherwise returns null, with status set to STALE, NOT_FOUND or ERROR_LOADING. A cancel
	 * leaves the caller's LOADING in place.
	 */
	private Playlist loadSavedPlaylist(String filename, long maxAgeMillis)
	{
		final String tag = "loadSavedPlaylist";
        final String params = "\"" + filename + "\"" + ", " + maxAgeMillis;
		String debugMsg = tag + ": " + params;

		Playlist result = null;

		debugMsg = "Checking for playlist: " + filename;

        serializer = new PlaylistSerializer();

        if (null != serializer)
        {
        	try
        	{
        		//first of all: check file's age
        		long now = System.currentTimeMillis();
        		
        		serializer.load(this, filename);
        		
        		if (!serializer.isCancelled() && !serializer.hasFailed())
        		{
	    			// The time is read before the load, so age counts from the start of this call;
	    			// e.g. now 1,000,000 and timestamp 900,000 give an age of 100,000 ms.
	    			long age = now - serializer.timestamp;
    			    debugMsg = "mPlaylistSerializer ID = " + serializer.id;

	    			// A maxAgeMillis of zero or less turns the age check off; a negative age means
	    			// the timestamp lies in the future and also counts as stale. With the one-day
	    			// default of 86,400,000 ms, an age of 86,400,001 ms is rejected as STALE.
	    			if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
	    			{
	        			//file too old
        				debugMsg = "Playlist deemed stale, age: " + age + "ms, rejected: " + filename;
        				
		        		setStatus(LoadState.STALE);
	    			}
	    			else
	    			{
		        		//carry on with loading the file
	    				result = serializer.readPlaylist(this);

	    				debugMsg = "playlist ID = " + result.getId();

	    				debugMsg = "Playlist deemed fresh, age: " + age + "ms, loaded: " + filename;
		        		
	    				//ok file could be loaded
		        		setStatus(LoadState.FRESH);
	    			}
	    		}
	    		else if (serializer.hasFailed())
	    		{
	    			setStatus(LoadState.ERROR_LOADING);
	    		}
	        }
        	catch (FileNotFoundException e)
        	{
        		// A missing file maps to NOT_FOUND, apart from other I/O failures, which map to
        		// ERROR_LOADING; this clause must stay ahead of the IOException one because
        		// FileNotFoundException is its subclass.
        		debugMsg = "File not found, VAVAVOOM: " + filename;
        		Log.w("PlaylistManager", debugMsg);
    		    setStatus(LoadState.NOT_FOUND);
        	}
        	catch (IOException e)
        	{
    			e.printStackTrace();
    		    setStatus(LoadState.ERROR_LOADING);
        	}
        }

		return result;
	}
	
	/**
	 * Reads the state last written by setStatus from the same preferences file and returns UNKNOWN
	 * when nothing has been stored yet. valueOf throws IllegalArgumentException if the stored text
	 * is not a LoadState name.
	 */
	static LoadState readStatus(ContextWrapper context)
	{
		LoadState result = LoadState.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev265723.app277530.Radio38106.PlaylistManager", Context.MODE_PRIVATE);
		if ((null != prefs) && prefs.contains(PREF_STATUS))
		{
			String statusStr = prefs.getString(PREF_STATUS, LoadState.UNKNOWN.name());
			result = LoadState.valueOf(statusStr);
			String debugMsg = "got Status from prefs: " + result;
		}
		
		return result;
	}

	/**
	 * Saves only when the playlist is non-null and the filename non-empty; on success it
	 * broadcasts PLAYLIST_SAVED with the filename and returns early. Every other path, invalid
	 * arguments or an IOException from the serializer, ends in ERROR_SAVING plus an error
	 * broadcast; e.g. filename "" skips the save, and the error broadcast carries "" as its
	 * filename extra.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		final String tag = "savePlaylist";
        final String params = "filename: " + filename;
		String debugMsg = tag + "(), " + params;

		debugMsg = "playlist: " + playlist;
		
		if ((null != playlist) && (null != filename) && !"".equals(filename))
		{
			setStatus(LoadState.SAVING);

			String message = "Saving playlist to: \"" + filename + "\"";

			serializer = new PlaylistSerializer(playlist);
    		String playlistId = playlist.getId();
		    debugMsg = "playlist ID = " + playlistId;
		    debugMsg = "mPlaylistSerializer ID = " + serializer.id;

			if (null == serializer)
			{
				return;
			}

			try
			{
				serializer.save(this, filename);
        		setStatus(LoadState.SAVED);

        		debugMsg = "broadcastSaved(), status: " + status;
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            	sendBroadcast(broadcastIntent);
            	// The early return keeps the ERROR_SAVING tail below from running after a
            	// successful save.
            	return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(LoadState.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the field first, then persists the name with commit(), which writes synchronously,
	 * so readStatus called elsewhere sees the new state as soon as this returns; the write blocks
	 * the calling thread.
	 */
	private void setStatus(LoadState newValue)
	{
		status = newValue;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev265723.app277530.Radio38106.PlaylistManager", Context.MODE_PRIVATE);
		if (null != prefs)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor)
			{
				editor.putString(PREF_STATUS, newValue.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status as EXTRA_STATUS, so callers set the failure state before calling;
	 * the filename and playlist ID extras are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		String debugMsg = "broadcastError(), status: " + status;

        // Construct an Intent tying it to the ACTION (arbitrary event name) in the intent filter
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != fileName)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (null != playlistId)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
    	sendBroadcast(broadcastIntent);
	}
	
	/**
	 * These helpers go through readStatus, so they reflect the persisted state rather than a
	 * service field and need no running service.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (LoadState.EXPANDING == readStatus(context));
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		LoadState status = readStatus(context);
		return (            (LoadState.LOADING   == status)
	                     || (LoadState.EXPANDING == status) );
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		LoadState status = readStatus(context);
		return (            (LoadState.SAVING    == status)
	                     || (LoadState.EXPANDING == status) );
	}
	
	@Override 
	public void onCreate()
	{
		super.onCreate();
	}
	
	/**
	 * Leaves the serializer alone while status is SAVING; otherwise a pending or running
	 * serializer is marked CANCELLED by setting its state directly, and a pending or running
	 * builder is stopped through cancel().
	 */
	@Override 
	public void onDestroy()
	{
		  if (   (LoadState.SAVING != status)
			  && (null != serializer)
		      && (serializer.isPending() || serializer.isRunning()))
		  {
			  serializer.state = TaskState.CANCELLED;
		  }
		  if (null != builder)
		  {
			  if (builder.isPending() || builder.isRunning())
			  {
				  builder.cancel();
			  }
		  }
	    
	    super.onDestroy();
	}

    /**
     * Runs on the worker thread, one intent at a time, and dispatches on the action; each branch
     * stores an in-progress state first and ends with a broadcast.
     */
    @Override
	protected void onHandleIntent(Intent intent)
	{
		final String tag = "onHandleIntent";
		
        if (null != intent)
        {
            final String action = intent.getAction();
            String debugMsg = tag + "() - action: " + action;
            if (ACTION_LOAD.equals(action))
            {
        		// LOADING is stored before anything else, so isLoadingOrExpanding reports true for
        		// the whole load, including one with a rejected filename.
        		setStatus(LoadState.LOADING);
        		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        		// The default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
        		final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
		
				if ((null != fileName) && !"".equals(fileName))
				{
					debugMsg = "handleLoading: \"" + fileName + "\", " + maxAge + ", mCancelled: " + cancelled;
			        Playlist playlist = loadSavedPlaylist(fileName, maxAge);

		        	// Any of three cancel signals turns the outcome into CANCELLED_LOADING, even
		        	// when a playlist was loaded: the instance flag, the serializer's own state,
		        	// or a builder left from an earlier expand.
		        	if (!cancelled && ((null == serializer) || !serializer.isCancelled()) && ((null == builder) || !builder.isCancelled()))
		            {
						if (null != playlist)
						{
							debugMsg = "broadcastLoaded(), status: " + status;
					        Intent broadcastIntent = new Intent();
					        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        broadcastIntent.putExtra(EXTRA_PLAYLIST, playlist);
					        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					    	sendBroadcast(broadcastIntent);
						}
						else
						{
							debugMsg = "broadcastNotLoaded(), status: " + status;
					        Intent broadcastIntent = new Intent();
					        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        // The status tells receivers why nothing was loaded: STALE, NOT_FOUND
					        // or ERROR_LOADING.
					        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					    	sendBroadcast(broadcastIntent);
						}
		            }
		            else
		            {
		    		    setStatus(LoadState.CANCELLED_LOADING);
			    		broadcastError(fileName, null);
		            }
				}
				else
				{
		    		// A null or empty filename never reaches the serializer and is reported as
		    		// ERROR_LOADING.
		    		setStatus(LoadState.ERROR_LOADING);
		    		broadcastError(fileName, null);
				}
        	}
            else if (ACTION_EXPAND.equals(action))
            {
        		setStatus(LoadState.EXPANDING);
                final Playlist newPlaylist = intent.getParcelableExtra(EXTRA_PLAYLIST);
        		String newPlaylistId = (null != newPlaylist ? newPlaylist.getId() : null);
    		    Playlist expandedPlaylist = null;
        
                if (null != newPlaylist)
                {
                	// Missing resource IDs default to 0. Resources.getStringArray throws
                	// NotFoundException for an ID that does not exist, so all four IDs must be
                	// supplied.
                	final int filesResId  = intent.getIntExtra(EXTRA_FILES_RES_ID,  0);
                	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            		// Saving needs the flag and a filename other than ""; a null filename still
            		// passes this test and then ends in ERROR_SAVING inside savePlaylist.
            		final boolean saveAfterExpanding = (
            			       !"".equals(fileName)
    		                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) );

            		String message = "handleExpanding: \"" + fileName + "\"" + ", mCancelled: " + cancelled;

                    // A cancel that arrived before this point skips building entirely.
                    if (cancelled)
        	        {
		        		setStatus(LoadState.CANCELLED_EXPANDING);
			    		broadcastError(null, newPlaylist.getId());
			    		return;
        	        }
    		    	else if (null != newPlaylist)
    		    	{
    			        Resources res = getResources();
    			        if (null != res)
    			        {
        			        // The builder is kept in the field, so onStartCommand can cancel it
        			        // while the build is in progress.
        			        builder = new PlaylistBuilder(newPlaylist.getId(), newPlaylist.getActivityClassName());
        		
        			        if (null != builder)
        			        {
        			        	String[] files = res.getStringArray(filesResId);
        						String[] titles = res.getStringArray(titlesResId);
        			        	String[] descriptions = res.getStringArray(descriptionsResId);
        						String[] trackTypes = res.getStringArray(trackTypesResId);
	
        					    // The expanded playlist takes its name from the source ID, copies
        					    // the repeat mode, playlist mode and current index, and gets its
        					    // tracks from the four parallel string arrays.
        					    expandedPlaylist = builder
		        		                    .setName(newPlaylist.getId())
		        		                    .setRepeatMode(newPlaylist.getRepeatMode()).setPlaylistMode(newPlaylist.getPlaylistMode()).setCurrentIndex(newPlaylist.getCurrentIndex())
		        		                    .addTracks(files, titles, descriptions, trackTypes).build();
	
            				    debugMsg = "playlist ID = " + newPlaylist.getId()
            				    		 + ", activityClassName = " + newPlaylist.getActivityClassName();

            				    debugMsg = "mPlaylistBuilder ID = " + builder.getId();

        			        }
    			        }
        			}
                
        			// Builder cancellation is checked before the result, so a cancel during the
        			// build reports CANCELLED_EXPANDING even if build returned a playlist.
        			if ((null != builder) && builder.isCancelled())
                	{
        		        setStatus(LoadState.CANCELLED_EXPANDING);
			    		broadcastError(null, newPlaylistId);
                	}
        			else if (null != expandedPlaylist)
        			{
        		        setStatus(LoadState.EXPANDED);

        		        debugMsg = "broadcastExpanded(), status: " + status;
				        Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        broadcastIntent.putExtra(EXTRA_PLAYLIST, expandedPlaylist);
				        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
				    	sendBroadcast(broadcastIntent);

        				// The save runs after the EXPANDED broadcast, so receivers see EXPANDED
        				// before the status moves on to SAVING and then to SAVED or ERROR_SAVING.
        				if (saveAfterExpanding)
        				{
        					savePlaylist(expandedPlaylist, fileName);
        				}
        			}
        			else
        			{
        				setStatus(LoadState.ERROR_EXPANDING);
	    		    	broadcastError(null, newPlaylistId);
        			}
				}
				else
				{
					// Reached when no playlist extra was supplied, so there is no ID to put in the
					// error broadcast.
					setStatus(LoadState.ERROR_EXPANDING);
			    	broadcastError(null, null);
				}
            		
        	}
            else if (ACTION_SAVE.equals(action))
            {
        		// SAVING is set even when the arguments turn out invalid; savePlaylist then
        		// replaces it with ERROR_SAVING.
        		setStatus(LoadState.SAVING);

        		Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
        		String fileName = intent.getStringExtra(EXTRA_FILENAME);
        		
        		savePlaylist(playlist, fileName);
        		
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancellation is handled in onStartCommand()
            }
        }
	}

	/**
	 * Runs on the main thread as each start request arrives, before the intent is queued for
	 * onHandleIntent, so a cancel reaches a load or expand that is still running. The cancel
	 * intent is still passed to super and later reaches onHandleIntent, where it does nothing.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	final String tag = "onStartCommand()";
    	
        if (null != intent)
        {
            final String action = intent.getAction();
            String debugMsg = tag + " - action: " + action;

            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
    	    	if (null != serializer)
                {
        	        serializer.state = TaskState.CANCELLED;
                }
        	    if (null != builder)
                {
        	       builder.cancel();
                }
                
                // Asks the service to stop; onDestroy then cancels any serializer or builder that
                // is still active.
                stopSelf();
            }

        }
		
    	return super.onStartCommand(intent, flags, startId);
    }



}

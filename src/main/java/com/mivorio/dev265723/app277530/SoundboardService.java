/*
 * Soundboard playback service built on AudioService. Its lifecycle hooks are empty, its action
 * strings use a soundboard prefix, and onStartCommand routes each action to the base class's
 * playback methods. It returns START_NOT_STICKY, so the system does not restart it with a null
 * intent after killing it. Binding returns a LocalBinder for this service.
 */
package com.mivorio.dev265723.app277530;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService
{

    @Override
    protected final void onResume()
    {
    }
    
    @Override
    protected final void onComplete()
    {
    }

    @Override
    protected final void onTitleChanged(String nowPlaying)
    {
    }
    
    @Override
    protected final void onProgressChanged(String nowPlaying, long nowPlayingDuration)
    {
    }
    
    @Override
    protected final void onStart()
    {
    }
    
    @Override
    protected final void onRelease()
    {
    }
    
    @Override
    public final String actionPlay()
    {
        return "com.mivorio.dev265723.app277530.soundboard.action.PLAY";
    }
    @Override
    public final String actionPause()
    {
    	return "com.mivorio.dev265723.app277530.soundboard.action.PAUSE";
    }
    @Override
    public final String actionStop()
    {
    	return "com.mivorio.dev265723.app277530.soundboard.action.STOP";
    }
    @Override
    public final String actionSkip()
    {
    	return "com.mivorio.dev265723.app277530.soundboard.action.SKIP";
    }
    @Override
    public final String actionRewind()
    {
    	return "com.mivorio.dev265723.app277530.soundboard.action.REWIND";
    }
    
    @Override
    final int getMode()
    {
        return 1;
    }

    @Override
    final int getIdentifier()
    {
        return 2;
    }

    /**
     * Requests music-stream focus only when the service is not already focused and a focus holder
     * exists. The focus field becomes Focused only if the request succeeds, so a refused request
     * is tried again on the next call.
     */
    @Override
    final void ensureFocus()
    {
        if ((FocusState.Focused != focus) && (null != focusHolder))
        {
        	if (focusHolder.requestFocus(AudioManager.STREAM_MUSIC))
            {
                focus = FocusState.Focused;
            }
        }
    }
	
    @Override
    final void startPlayback(Intent intent)
    {        
    	// A play request that arrives while already playing first seeks to 0 when the controller
    	// supports SEEK_TO, so the track restarts before the base startPlayback runs.
    	if (state == PlaybackState.Playing)
        {
            if (controller != null && controller.supports(MediaAction.SEEK_TO))
            {
                controller.seekTo(0);
            }
        }
         
        super.startPlayback(intent);
    }

	@Override
	public IBinder onBind(Intent intent)
	{
		return new LocalBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
        // Actions are compared with this service's action methods, and the URL action with its
        // literal string; any other action is ignored.
        final String action = intent.getAction();

        if (action.equals(actionPlay()))
        {
            startPlayback(intent);
        }
        else if (action.equals(actionPause()))
        {
            setPaused(true);
        }
        else if (action.equals(actionSkip()))
        {
            skipTrack();
        }
        else if (action.equals(actionStop()))
        {
            stopPlayback();
        }
        else if (action.equals(actionRewind()))
        {
            rewindTrack();
        }
        else if (action.equals("com.mivorio.dev265723.app277530.soundboard.action.URL"))
        {
        	loadUrl(intent);
        }

		return Service.START_NOT_STICKY;
	}

	@Override
	public void onPrepared(MediaPlayer mediaplayer)
	{
		// Called once the MediaPlayer has prepared; marks playback as Playing, then shows the
		// track name and starts the timer.
		setState(PlaybackState.Playing);

        showStatus(getTrackName() + " (playing)");

        startTimer();
	}

}

/*
 * Plays looping background music from bundled assets. It is driven by a 40 ms fixed-rate timer
 * that runs this task. Callers only post a request through play. On the timer thread, run compares
 * that request with the previous tick's music, switches tracks at once or by fading out and in,
 * and mutes or unmutes when the phone's ringer mode changes. The public methods and run are all
 * synchronized on the instance, so requests and ticks never interleave.
 */
package com.ralvedor.fantasyvengeancedonate;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FantasyVengeanceMediaPlayer extends TimerTask {

	/**
	 * MUTE shares 0 with NOEFFECT, and INTRO shares 1 with FADEOUTIN. The first two constants are
	 * effects; the rest are music ids, and music id MUTE stops playback.
	 */
	public static final int NOEFFECT = 0, FADEOUTIN = 1, MUTE = 0,
			INTRO = 1, GENERIC = 2, BATTLE = 3;
	
	private static float max = 0.6f;
	
	private final MediaPlayer player = new MediaPlayer();
	
	private final Map<Integer, String> musics = new HashMap<Integer, String>();
	
	private FantasyVengeanceActivity fva;
	
	private final Timer timer = new Timer("FantasyVengeanceMediaPlayerTimer");
	
	private boolean mute = false;
	
	/**
	 * currentMusic starts as MUTE, so the first tick stops the player until a track is requested.
	 */
	private Music currentMusic = new Music(MUTE, NOEFFECT), previousMusic, requestedMusic;
	
	/** Fade out/in state */
	private boolean fadingout = true, fadingin = false;
	
	private float volume = max;
	private boolean prepared = false;
	
	private final AudioManager am;
	private int ringerMode;
	
	private class Music {
		public int music, effect;
		public Music(int music,int effect){this.music=music;this.effect=effect;}
		public Music(Music m){this.music=m.music;this.effect=m.effect;}
		public boolean equals(Music m) {
			return m!=null && m.music==music && m.effect==effect;
		}
	}
	
	public FantasyVengeanceMediaPlayer(FantasyVengeanceActivity fva) {
		this.fva = fva;
		am = (AudioManager) fva.getSystemService(Context.AUDIO_SERVICE);
		requestedMusic = new Music(MUTE, NOEFFECT);
		musics.put(INTRO, "music/Fantasy Vengeance - Irish Theme.ogg");
		musics.put(GENERIC, "music/Fantasy Vengeance - Gregorian Theme.ogg");
		musics.put(BATTLE, "music/Fantasy Vengeance - Battle Theme.ogg");
		
		// The first tick runs at once, then every 40 ms until release cancels the timer.
		timer.scheduleAtFixedRate(this, 0, 40);
		ringerMode = am.getRingerMode();
	}
	
	public synchronized void stop() {
		player.reset();
		prepared = false;
	}
	
	public synchronized void pause() {
		if(prepared) player.pause();
	}
	
	public synchronized void restart() {
		if(prepared) player.start();
	}
	
	public synchronized void release() {
		timer.cancel();
		player.release();
	}
	
	public synchronized boolean toggleMute() {
		if(mute) unmute();
		else mute();
		
		return mute;
	}
	
	public synchronized void mute() {
		Log.d("FV-MediaPlayer","MUTE");
		player.setVolume(0, 0);
		mute = true;
		volume = 0;
	}
	
	public synchronized void unmute() {
		Log.d("FV-MediaPlayer","UNMUTE");
		player.setVolume(max, max);
		mute = false;
		volume = max;
	}
	
	public synchronized void play(int music, int effect) {
		requestedMusic = new Music(music, effect);
	}

	private synchronized Music getMusic() { return new Music(requestedMusic); }
	
	@Override
	public synchronized void run() {
		// Only a change in ringer mode acts, so a manual mute or unmute stays until the next
		// change. Silent and vibrate mute; normal unmutes.
		int rm = am.getRingerMode();
		if(rm!=ringerMode) {
			ringerMode = rm;
			switch(ringerMode) {
			case AudioManager.RINGER_MODE_VIBRATE:
			case AudioManager.RINGER_MODE_SILENT:
				mute();
				break;
			case AudioManager.RINGER_MODE_NORMAL:
				unmute();
				break;
			}
		}
		previousMusic = currentMusic;
		currentMusic = getMusic();
		
		// While MUTE is requested, every tick resets the player.
		if(currentMusic.music == MUTE) stop();
		else {
			// A changed request or any FADEOUTIN request is handled. FADEOUTIN does nothing once
			// both fade flags are false.
			if(!currentMusic.equals(previousMusic) || currentMusic.effect == FADEOUTIN)
				switch(currentMusic.effect){
					case NOEFFECT:
						Log.d("FV-MediaPlayer","play no effect");
						play(musics.get(currentMusic.music));
						break;
					case FADEOUTIN:
						if(!currentMusic.equals(previousMusic)) fadingout = true;
						if(fadingout) {
							// From max 0.6 in steps of 0.05, the volume drops below zero after
							// about 12 to 13 ticks, roughly half a second. Only then is the new
							// track loaded, at volume 0.
							volume -= 0.05f;
							if(volume<0) {
								volume = 0;
								fadingout = false;
								fadingin = true;
								Log.d("FV-MediaPlayer","play fadingout");
								play(musics.get(currentMusic.music));
							}
							player.setVolume(volume, volume);
						} else if(fadingin) {
							volume += 0.05f;
							// Fade-in stops at max, or at 0 when muted, so a muted player stays
							// silent.
							if(volume>(mute?0:max)){
								volume = mute?0:max;
								fadingin = false;
								Log.d("FV-MediaPlayer","play fadingin");
							}
							player.setVolume(volume, volume);
						}
						break;
				}
		}
	}
	
	private void play(String music) {
		// A music id with no asset in the map gives null and leaves the player as it is. Load
		// errors are logged and swallowed.
		if(music!=null) try {
			player.reset();
			prepared = false;
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			AssetFileDescriptor afd = fva.getAssets().openFd(music);
			
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			player.prepareAsync();
			// prepared becomes true only here, and it gates pause and restart. The completion
			// listener starts the track again, so it loops.
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
				@Override
				public void onPrepared(MediaPlayer mp) {
					prepared = true;
					player.start();
				}
			});
			
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
				@Override
				public void onCompletion(MediaPlayer mp) {
					player.start();
				}
			});
		} catch (Exception e) {
			Log.d("PLAY",e.toString());
			e.printStackTrace();
		}
	}
}

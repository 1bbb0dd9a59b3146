package com.tellalix.cardeasemobile;

import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * AudioTrack listener that restores the notification stream volume and releases
 * the track when the playback marker is reached.
 */
class VolumeRestoreListener implements AudioTrack.OnPlaybackPositionUpdateListener {

//-------------------------------------------------------------------------
//Private members
//-------------------------------------------------------------------------
	private AudioManager audioManager;
	private int volume;
	
//-------------------------------------------------------------------------
//Construction
//-------------------------------------------------------------------------
	public VolumeRestoreListener (AudioManager mgr, int volume) {
		audioManager = mgr;
		this.volume = volume;
	}
	
//-------------------------------------------------------------------------
//Audio Track listener methods
//-------------------------------------------------------------------------
	@Override
	public void onMarkerReached (AudioTrack track) {
		// A volume of -1 means nothing to restore. Flags 0 show no volume UI.
		if (audioManager != null && volume != -1) {
			audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, volume, 0);
		}
		// The track is released whether or not the volume was restored, so it is unusable after
		// this marker.
		track.release();
	}

	@Override
	public void onPeriodicNotification (AudioTrack track) {
		//Not used
	}
	
}

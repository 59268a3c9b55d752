/*
 * Plays the looping alert or check-in tone through one shared static MediaPlayer on the ring
 * stream, so the ringer volume governs it. Each play method calls stopSound first, so only one
 * tone sounds at a time. Nothing plays unless a MonitoringActivity instance exists. stopSound
 * releases the player and clears the field, so the next play builds a new one.
 */
package app.alert;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.landavik.R;
import com.landavik.activities.MonitoringActivity;
import com.landavik.utils.LonerApplication;

import java.io.IOException;

public class SoundManager {

	private static MediaPlayer mediaPlayer;

	public static void playAlertSound(){
		SoundManager.stopSound();
		Uri ringURI = Uri.parse("android.resource://" + LonerApplication.getAppContext().getPackageName() + "/" + R.raw.monitoring_alert);
		mediaPlayer=null;
		if(MonitoringActivity.getInstance()!=null ){
			mediaPlayer = new MediaPlayer(); 
			try {
				mediaPlayer.setDataSource(LonerApplication.getAppContext(), ringURI);
				// The stream type must be set before prepare for it to take effect.
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
				mediaPlayer.prepare();
				mediaPlayer.start();
				// Looping is set after start, so the sound repeats until stopSound is called.
				mediaPlayer.setLooping(true); 
				LogFacade.log("SoundManager:: playSoundForAlert");
			} catch (IOException e) {
				// When preparing fails, mediaPlayer still points at the unprepared player, and
				// the next stopSound stops and releases it.
				e.printStackTrace();
			}

		}
	}

	public static void playCheckInSound(){
		SoundManager.stopSound();
		// Same steps as playAlertSound but with the received-data tone, which also loops until
		// stopSound.
		Uri ringURI = Uri.parse("android.resource://" + LonerApplication.getAppContext().getPackageName() + "/" + R.raw.data_recevied_tone);
		if(MonitoringActivity.getInstance()!=null ){
			mediaPlayer = new MediaPlayer(); 
			try {
				mediaPlayer.setDataSource(LonerApplication.getAppContext(), ringURI);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
				mediaPlayer.prepare();
				mediaPlayer.start();
				mediaPlayer.setLooping(true); 
				LogFacade.log("SoundManager:: playSoundForCheck-in");
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Does nothing when no player exists; otherwise it stops, releases and clears the player so a
	 * later play starts fresh.
	 */
	public static void stopSound(){
		if(mediaPlayer !=null){
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer =null;


			LogFacade.log("SoundManager:: stopSound()");
		}

	}

}

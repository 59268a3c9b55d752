package app.alert;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.landavik.R;
import com.landavik.activities.MonitoringActivity;
import com.landavik.utils.LonerApplication;

import java.io.IOException;

/**
 * Plays one looping sound at a time through a single shared MediaPlayer held in a static field.
 */
public class SoundManager {

	private static MediaPlayer mMediaPlayer2;

	/**
	 * Any earlier sound is stopped and released first, so two players never run together. Nothing
	 * plays unless a MonitoringActivity instance exists.
	 */
	public static void playAlertSound(){
		SoundManager.stopSound2();
		Uri ringURI = Uri.parse("android.resource://" + LonerApplication.getAppContext().getPackageName() + "/" + R.raw.monitoring_alert);
		mMediaPlayer2=null;
		if(MonitoringActivity.getInstance()!=null ){
			mMediaPlayer2 = new MediaPlayer(); 
			try {
				mMediaPlayer2.setDataSource(LonerApplication.getAppContext(), ringURI);
				mMediaPlayer2.setAudioStreamType(AudioManager.STREAM_RING);
				mMediaPlayer2.prepare();
				mMediaPlayer2.start();
				// Looping is set after start, so the sound repeats until stopSound2 is called.
				mMediaPlayer2.setLooping(true); 
				LogFacade.log("SoundManager:: playSoundForAlert");
			} catch (IOException e) {
				// When preparing fails, mMediaPlayer2 still points at the unprepared player, and
				// the next stopSound2 stops and releases it.
				e.printStackTrace();
			}

		}
	}

	public static void playCheckInSound(){
		SoundManager.stopSound2();
		Uri ringURI = Uri.parse("android.resource://" + LonerApplication.getAppContext().getPackageName() + "/" + R.raw.data_recevied_tone);
		if(MonitoringActivity.getInstance()!=null ){
			mMediaPlayer2 = new MediaPlayer(); 
			try {
				mMediaPlayer2.setDataSource(LonerApplication.getAppContext(), ringURI);
				mMediaPlayer2.setAudioStreamType(AudioManager.STREAM_RING);
				mMediaPlayer2.prepare();
				mMediaPlayer2.start();
				mMediaPlayer2.setLooping(true); 
				LogFacade.log("SoundManager:: playSoundForCheck-in");
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Safe to call repeatedly, because the field is nulled after release and later calls do
	 * nothing.
	 */
	public static void stopSound2(){
		if(mMediaPlayer2 !=null){
			mMediaPlayer2.stop();
			mMediaPlayer2.release();
			mMediaPlayer2 =null;


			LogFacade.log("SoundManager:: stopSound()");
		}

	}

}

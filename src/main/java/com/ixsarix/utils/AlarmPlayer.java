/*
 * Plays a looping sound through one shared MediaPlayer, from a raw resource id, a Uri or a File,
 * on either the music stream or the alarm stream. Each public play method routes to a private
 * helper that creates the player if needed, sets its source and then calls startPlayback.
 * startPlayback can save the ringer mode and stream volume to AppConfigStore, then raises the
 * stream to 85% of its maximum and starts looping. stop halts and drops the player and can restore
 * the saved ringer mode and volume. The stream it restores is chosen by its own isAlarm flag, so
 * that flag should match the one used to play.
 */
package com.ixsarix.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.ixsarix.dataStorage.AppConfigStore;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AlarmPlayer {

	private static final String TAG =
		AlarmPlayer.class.getSimpleName();

	/**
	 * Shared by every play method. It is null until the first play, and stop sets it back to null
	 * only when it was playing, so the next play after that builds a fresh player.
	 */
	private MediaPlayer player = null;

	/**
	 * Keeps the ringer mode and volume saved in startPlayback until stop restores them.
	 */
	private AppConfigStore storage = null;

	/**
	 * Holds the application context rather than the caller's context.
	 */
	private Context context = null;

	public AlarmPlayer(Context context) {
		this.context = context.getApplicationContext();
		if(context != null) {
			storage = AppConfigStore.initBuddyUri(context);
		}
	}

	private void playRingtone(int rid, boolean needToSaveRingerAndVolume)
	{
		// An existing player is reused with its current source, so rid only matters when a new
		// player is created here.
		MediaPlayer mediaPlayer = player;
		if (player == null) {
			mediaPlayer = MediaPlayer.create(context, rid);
			player = mediaPlayer;
		}
		// MediaPlayer.create returns a prepared player, or null on failure; null skips playback.
		if (mediaPlayer != null) {
			startPlayback(AudioManager.STREAM_MUSIC, needToSaveRingerAndVolume);
		}
	}

	private void playRingtoneUri(Uri uri, boolean needToSaveRingerAndVolume)
	{
		// As with resource ids, an existing player keeps its source and uri is then ignored.
		MediaPlayer mediaPlayer = player;
		if (player == null) {
			mediaPlayer = MediaPlayer.create(context, uri);
			player = mediaPlayer;
		}
		if (mediaPlayer != null) {
			startPlayback(AudioManager.STREAM_MUSIC, needToSaveRingerAndVolume);
		}
	}

	private void playRingtoneDescriptor(FileDescriptor fd, boolean needToSaveRingerAndVolume)
	{
		MediaPlayer mediaPlayer = player;
		if (player == null) {
			mediaPlayer = new MediaPlayer();
			player = mediaPlayer;
		}
		try {
			// The source is set only on an idle player. The stream type is set before prepare,
			// because MediaPlayer applies it only at that point.
			if (mediaPlayer != null && !mediaPlayer.isPlaying()) {

				mediaPlayer.setDataSource(fd);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.prepare();

			}
		} catch (IllegalArgumentException e) {
			if(LogFacade.isLoggable(TAG, Log.ERROR)) {
				LogFacade.warn(TAG, "Error in argument : ", e);
			}
		} catch (IllegalStateException e) {
			if(LogFacade.isLoggable(TAG, Log.ERROR)) {
				LogFacade.warn(TAG, "Error in state : ", e);
			}
		} catch (IOException e) {
			if(LogFacade.isLoggable(TAG, Log.ERROR)) {
				LogFacade.warn(TAG, "IO Exception : ", e);
			}
		}
		startPlayback(AudioManager.STREAM_MUSIC, needToSaveRingerAndVolume);
	}

	private void playAlarm(int alarmRid, boolean needToSaveRingerAndVolume)
	{	

		MediaPlayer mediaPlayer = player;
		if (player == null) {
			mediaPlayer = new MediaPlayer();
			player = mediaPlayer;
		}
		if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
			try {
				String uri = "android.resource://" + context.getPackageName() + "/" + alarmRid;
				mediaPlayer.setDataSource(context, Uri.parse(uri));
				mediaPlayer.prepare();
			} catch (IllegalArgumentException e) {
				if(LogFacade.isLoggable(TAG, Log.ERROR)) {
					LogFacade.warn(TAG, "Error in argument : ", e);
				}
			} catch (IllegalStateException e) {
				if(LogFacade.isLoggable(TAG, Log.ERROR)) {
					LogFacade.warn(TAG, "Error in state : ", e);
				}
			} catch (IOException e) {
				if(LogFacade.isLoggable(TAG, Log.ERROR)) {
					LogFacade.warn(TAG, "IO Exception : ", e);
				}
			}
			startPlayback(AudioManager.STREAM_ALARM, needToSaveRingerAndVolume);
		}
	}

	private void playAlarmUri(Uri uri, boolean needToSaveRingerAndVolume)
	{

		MediaPlayer mediaPlayer = player;
		if (player == null) {
			mediaPlayer = new MediaPlayer();
			player = mediaPlayer;
		}
		// The alarm stream is set before the source and prepare so the sound plays on STREAM_ALARM
		// rather than the default stream.
		if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
			try {
				mediaPlayer.setDataSource(context, uri);
				mediaPlayer.prepare();
			} catch (IllegalArgumentException e) {
				if(LogFacade.isLoggable(TAG, Log.ERROR)) {
					LogFacade.warn(TAG, "Error in argument : ", e);
				}
			} catch (IllegalStateException e) {
				if(LogFacade.isLoggable(TAG, Log.ERROR)) {
					LogFacade.warn(TAG, "Error in state : ", e);
				}
			} catch (IOException e) {
				if(LogFacade.isLoggable(TAG, Log.ERROR)) {
					LogFacade.warn(TAG, "IO Exception : ", e);
				}
			}
			startPlayback(AudioManager.STREAM_ALARM, needToSaveRingerAndVolume);
		}
	}

	private void playAlarmDescriptor(FileDescriptor fd, boolean needToSaveRingerAndVolume)
	{
		MediaPlayer mediaPlayer = player;
		if (player == null) {
			mediaPlayer = new MediaPlayer();
			player = mediaPlayer;
		}
		try {
			if (mediaPlayer != null && !mediaPlayer.isPlaying()) {

				// Same order as the ringtone descriptor path, but on STREAM_ALARM.
				mediaPlayer.setDataSource(fd);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
				mediaPlayer.prepare();

			}
		} catch (IllegalArgumentException e) {
			if(LogFacade.isLoggable(TAG, Log.ERROR)) {
				LogFacade.warn(TAG, "Error in argument : ", e);
			}
		} catch (IllegalStateException e) {
			if(LogFacade.isLoggable(TAG, Log.ERROR)) {
				LogFacade.warn(TAG, "Error in state : ", e);
			}
		} catch (IOException e) {
			if(LogFacade.isLoggable(TAG, Log.ERROR)) {
				LogFacade.warn(TAG, "IO Exception : ", e);
			}
		}
		startPlayback(AudioManager.STREAM_ALARM, needToSaveRingerAndVolume);
	}


	private void startPlayback(int STREAM_NAME, boolean needToSaveRingerAndVolume)
	{
		// Does nothing while already playing, so repeated play calls neither save the volume again
		// nor restart the sound.
		if (!player.isPlaying())
		{
			LogFacade.debug(TAG, "Playing media");

			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);


			// Only the music stream is unmuted and gets the ringer forced to normal; alarm
			// playback leaves both unchanged.
			if(STREAM_NAME == AudioManager.STREAM_MUSIC){
				audioManager.setStreamMute(STREAM_NAME, false);
			}
			// Saving has to happen before the volume and ringer changes below, or stop would
			// restore the changed values.
			if(needToSaveRingerAndVolume) {
				storage.setRingerMode2(audioManager.getRingerMode());
				storage.saveVolumeState(audioManager.getStreamVolume(STREAM_NAME), STREAM_NAME);
			}

			if(LogFacade.isLoggable(TAG, Log.DEBUG))
				LogFacade.debug(TAG, "******* CURRENT RINGER_MODE ************" + audioManager.getRingerMode());

			// turn on ringer
			if(STREAM_NAME == AudioManager.STREAM_MUSIC){
				audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			}
			// turn up volume to 85% of max
			int streamMaxVolume = (int) (audioManager.getStreamMaxVolume(STREAM_NAME)*0.85);
			audioManager.setStreamVolume(STREAM_NAME, streamMaxVolume, 0);

			// Looping keeps the sound going until stop is called.
			player.setLooping(true);
			player.start();
		}
	}

	public void playResource(int rid, boolean isAlarm, boolean needToSaveRingerAndVolume) {
		// Without a context no player can be created, so the call is logged and dropped.
		if (context == null) {
			if(LogFacade.isLoggable(TAG, Log.ERROR)) {
				LogFacade.error(TAG, "Context is null");
			}
			return;
		}
		// isAlarm selects the alarm-stream path; otherwise the music-stream path is used.
		if (isAlarm) {
			playAlarm(rid, needToSaveRingerAndVolume);
		} else {
			playRingtone(rid, needToSaveRingerAndVolume);
		}
	}

	public void playUri(Uri uri, boolean isAlarm, boolean needToSaveRingerAndVolume) {
		if (context == null) {
			LogFacade.error(TAG, "Context is null");
			return;
		}
		if (isAlarm) {
			playAlarmUri(uri, needToSaveRingerAndVolume);
		} else {
			playRingtoneUri(uri, needToSaveRingerAndVolume);
		}
	}

	public void playFile(File file, boolean isAlarm, boolean needToSaveRingerAndVolume) {

		// The file's descriptor is handed to a helper and the stream is closed in finally once the
		// helper returns. A missing file is logged and nothing plays.
		FileInputStream inputStream = null;

		try {
			inputStream = new FileInputStream(file);
			if (isAlarm) {
				playAlarmDescriptor(inputStream.getFD(), needToSaveRingerAndVolume);
			} else {
				playRingtoneDescriptor(inputStream.getFD(), needToSaveRingerAndVolume);
			}
		} catch (FileNotFoundException fe) {
			if(LogFacade.isLoggable(TAG, Log.ERROR))
				LogFacade.error(TAG, fe.getMessage());
		}catch(IOException e) {
			if(LogFacade.isLoggable(TAG, Log.ERROR))
				LogFacade.error(TAG, e.getMessage());
		} finally {
			if(inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					if(LogFacade.isLoggable(TAG, Log.ERROR))
						LogFacade.error(TAG, e.getMessage());
				}
			}
		}

	}


	public void stop(boolean needToRestoreRingerAndVolume, boolean isAlarm) {

		if(context == null) {
			LogFacade.error(TAG, "Context is null");
			return;
		}

		// Acts only on a player that is currently playing; a player that exists but is idle is
		// left in place.
		if(player != null) {
			if(player.isPlaying()) {
				player.stop();
				player = null;
				// Restores the ringer mode first, then the stream volume that isAlarm selects.
				if(needToRestoreRingerAndVolume) {
					storage.restoreRingerMode(context);
					if (isAlarm) {
						storage.restoreStreamVolume(context, AudioManager.STREAM_ALARM);
					} else {
						storage.restoreStreamVolume(context, AudioManager.STREAM_MUSIC);
					}
				}
			}
		}

	}
}

/*
 * Plays the game's looping background music through a MediaPlayer and its short effects through a
 * SoundPool that is addressed by channel numbers 0 to 29. init must run before anything else,
 * since it creates the pool and maps and also reads each effect's WAV header to learn how long the
 * effect lasts. Each call to playSound stores an expected end time per channel, and soundMaint
 * compares those times to the clock and reports channels that have finished to the game library.
 * Volume changes are posted as messages to the activity's audioHandler. The UI variants apply the
 * new value directly.
 */
package com.ixrarel.airwings;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class AirWingsAudio {
	
	
	/**
	 * These are message codes. adjustVolume and adjustSFXVolume use ADJUSTVOLUME and
	 * ADJUSTSFXVOLUME as Message.what.
	 */
	public static final int STARTSONG = 0;
	public static final int ADJUSTVOLUME = 1;
	public static final int STOPSONG = 2;
	public static final int PAUSESONG = 3;
	public static final int RESUMESONG = 4;
	public static final int PLAYSOUND2D = 5;
	public static final int ADJUSTSFXVOLUME = 6;
	public static final int STOPSOUND = 7;
	public static final int SOUNDMAINT = 8;
	
	
	private static final int HEADER_SIZE = 44;
	private static final int MAX_SOUND_CHANNELS = 30;
	
	private Context mContext;
	
	private SoundPool mSoundPool;
	/**
	 * This map goes from an index in gSoundFiles to the sound ID that SoundPool.load returned for
	 * it.
	 */
	private HashMap<Integer, Integer> mSoundPoolMap;
	/**
	 * Game channel to the SoundPool stream ID now playing on it. soundPoolToChannelMap holds the
	 * reverse, and both maps are updated together.
	 */
	private HashMap<Integer, Integer> channelToSoundPoolMap;
	private HashMap<Integer, Integer> soundPoolToChannelMap;
	
	private MediaPlayer backgroundMusic = null;
	Resources res;
	
	private boolean paused = false;
	private boolean songIsPaused = false;
	private int currSong = 0;
	
	/**
	 * The activity that owns audioHandler and the game view. The volume methods and soundMaint
	 * reach through it.
	 */
	private AirWings awActivity;
	
	static int[] gMusicFiles = new int[] {
		
		R.raw.orangeday,
		R.raw.surfandturf,
		R.raw.surfed,
		R.raw.winsong
	
	};
	
	static int[] gSoundFiles = new int[] {
		
		R.raw.spitwadhit,
		R.raw.bounce,
		R.raw.whoosh,
		R.raw.woodcrash1,
		R.raw.woodcrash2,
		R.raw.turretexplosion,
		R.raw.rocketlaunch,
		R.raw.planecrash,
		R.raw.missileengine,
		R.raw.menuselect,
		R.raw.menuclick,
		R.raw.arrowwhistle,
		R.raw.shootspitwad,
		R.raw.windblowing,
		R.raw.rubberbandshoot,
		R.raw.getpow,
		R.raw.changeweapon,
		R.raw.bombdrop,
		R.raw.shootsuctioncup,
		R.raw.wobblehit,
		R.raw.propeller,
		R.raw.tincanhit,
		R.raw.tubehit,
		R.raw.bodyhit
		
	};
	
	public wavData rawSoundFiles[] = new wavData[gSoundFiles.length];
	private float sfxVolume = 1.0f;
	
	boolean[] channelStatus = new boolean[AirWingsAudio.MAX_SOUND_CHANNELS];
	/**
	 * The wall-clock time in milliseconds when each channel's effect is expected to end, or -1
	 * when the channel is idle.
	 */
	private long[] endOfSFX = new long[AirWingsAudio.MAX_SOUND_CHANNELS];
	
	AirWingsAudio()
	{
		for(int iter=0; iter<AirWingsAudio.MAX_SOUND_CHANNELS; iter++)
			endOfSFX[iter] = -1;
	}
	
	/**
	 * res is assigned first because readRawWavFile opens the resources through it, and mContext is
	 * assigned before addSound because SoundPool.load uses it. If a file fails to read, its stack
	 * trace is printed and its entry in rawSoundFiles stays null.
	 */
	public void init(Resources resources, Context context, AirWings airWings)
	{
		res = resources;
		
		for(int iter=0; iter<gSoundFiles.length; iter++)
		{
			try {
				rawSoundFiles[iter] = readRawWavFile(gSoundFiles[iter]);
			
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		mContext = context;
		awActivity = airWings;
		
		// Up to 30 streams can play at once, on the music stream. The last argument is the
		// sample-rate converter quality, 0.
		mSoundPool = new SoundPool(MAX_SOUND_CHANNELS, AudioManager.STREAM_MUSIC, 0);
		mSoundPoolMap = new HashMap<Integer, Integer>();
		
		channelToSoundPoolMap = new HashMap<Integer, Integer>();
		soundPoolToChannelMap = new HashMap<Integer, Integer>();
		
		for(int i=0; i<gSoundFiles.length; i++)
			addSound(i, gSoundFiles[i]);
		
	}

	
	public void addSound(int index, int effectNum)
	{
		mSoundPoolMap.put(index, mSoundPool.load(mContext, effectNum, 1));
	}
	
	//controlling channels and channel map
	
	public void playSound(int channel, int effectNum, float leftVol, float rightVol, float pitch, float gain, boolean loop)
	{
		Integer oldChannelStreamId = channelToSoundPoolMap.get(channel);
		if(oldChannelStreamId != null)
			mSoundPool.stop(oldChannelStreamId);
						
        int soundPoolStreamID = mSoundPool.play(mSoundPoolMap.get(effectNum), sfxVolume, sfxVolume, 1, 0, 1.0f);

        channelToSoundPoolMap.put(channel, soundPoolStreamID);
        soundPoolToChannelMap.put(soundPoolStreamID, channel);

        endOfSFX[channel] = System.currentTimeMillis() + rawSoundFiles[effectNum].time;
		
	}
	
	public void stopSoundByChannel(int channel)
	{
		Integer oldChannelStreamId = channelToSoundPoolMap.get(channel);
		if(oldChannelStreamId != null)
		{
			mSoundPool.stop(oldChannelStreamId);
			channelToSoundPoolMap.remove(channel);
			soundPoolToChannelMap.remove(oldChannelStreamId);
		}
		// The channel is marked idle even when nothing was mapped to it, so soundMaint will not
		// report it later.
		endOfSFX[channel] = -1;
	}
	
	/**
	 * Looks up the channel from the stream ID and clears both map entries and that channel's end
	 * time.
	 */
	public void stopSoundByStreamID(int streamID)
	{
		Integer channelId = soundPoolToChannelMap.get(streamID);

        mSoundPool.stop(streamID);
        
        channelToSoundPoolMap.remove(channelId);
        soundPoolToChannelMap.remove(streamID);
        endOfSFX[channelId] = -1;
	}
	
	
	
	
	
	public void onPause()
	{
		paused = true;
		onPausedPauseSong();
	}
	
	public void onResume()
	{
		paused = false;
		// songIsPaused is set only by an explicit pauseSong or stopSong. A song paused by onPause
		// therefore restarts here, and an explicitly paused or stopped song does not.
		if(songIsPaused == false)
			resumeSong();
	}
	
	
	//take care of all music
	public void startSong(int songNum, boolean startPaused, float volume)
	{
		currSong = songNum;
		songIsPaused = false;
		
		if(backgroundMusic != null)
			backgroundMusic.release();
		
		backgroundMusic = MediaPlayer.create(mContext, gMusicFiles[songNum]);
		if(backgroundMusic == null)
		{
			Log.e("Warheads","MediaPlayer could not be created");
		}
		else
		{
			backgroundMusic.setLooping(true);
			try{
				backgroundMusic.start();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				backgroundMusic = null;
			}
			
			adjustVolume(volume);
			
			if(startPaused)
				pauseSong();
			else
			{
				if(paused == true)
					onPausedPauseSong();
			}
		}
	}
	
	/**
	 * Rebuilds the player for currSong after an IllegalStateException and leaves it prepared but
	 * not playing.
	 */
	private void resetMediaPlayer()
	{
		if(backgroundMusic != null)
			backgroundMusic.release();
		
		backgroundMusic = MediaPlayer.create(mContext, gMusicFiles[currSong]);
		if(backgroundMusic == null)
		{
			Log.e("Warheads","MediaPlayer could not be created");
		}
		else
		{
			backgroundMusic.setLooping(true);
			// A freshly created player is normally not playing. The check makes sure the rebuilt
			// player stays silent until resumeSong or startSong starts it.
			if(backgroundMusic.isPlaying())
				backgroundMusic.pause();
		}
		
	}
	
	public void adjustVolume(float newVal)
	{
		Message msg = Message.obtain();
	      if(msg==null){
	          msg = new Message();
	      }
	      msg.what = AirWingsAudio.ADJUSTVOLUME;
	      Bundle data = new Bundle();
	      data.putFloat("newVal", newVal);    
	      msg.setData(data);
	      awActivity.audioHandler.sendMessage(msg);
	}
	
	public void adjustVolumeUI(float newVal)
	{
		if(backgroundMusic != null)
			backgroundMusic.setVolume(newVal, newVal);
	}
	
	public void stopSong()
	{
		try{
			if(backgroundMusic != null)
	    	{
	    		if(backgroundMusic.isPlaying())
	    			backgroundMusic.pause();
	    	}
		} 
		catch(IllegalStateException e)
		{
			e.printStackTrace();
			resetMediaPlayer();	
		}
		songIsPaused = true;
	}
	
	public void onPausedPauseSong()
	{
		try{
			if(backgroundMusic != null)
	    	{
	    		if(backgroundMusic.isPlaying())
	    			backgroundMusic.pause();
	    	}
		} 
		catch(IllegalStateException e)
		{
			e.printStackTrace();
			resetMediaPlayer();
		}
	}
	
	
	public void pauseSong()
	{
		try{
			if(backgroundMusic != null)
	    	{
	    		if(backgroundMusic.isPlaying())
	    			backgroundMusic.pause();
	    	}
		} 
		catch(IllegalStateException e)
		{
			e.printStackTrace();
			resetMediaPlayer();
			
		}
		songIsPaused = true;
	}
	
	public void resumeSong()
	{
		
		try{
			if(backgroundMusic != null)
	    	{
	    		if(!backgroundMusic.isPlaying())
	    			backgroundMusic.start();
	    	}
		}
		catch(IllegalStateException e)
		{
			e.printStackTrace();
			resetMediaPlayer();
			
			if(backgroundMusic != null)
			{
				try{
				backgroundMusic.start();
				} 
				catch (IllegalStateException ie) 
				{
					ie.printStackTrace();
					backgroundMusic = null;
				}
			}
		}
		songIsPaused = false;
	}
	
	
	
	
	public void playSound2D(int channel, int effectNum, float leftVol, float rightVol, float pitch, float gain, boolean loop)
	{
		playSound(channel, effectNum, leftVol, rightVol, pitch, gain, loop);
	}
	
	public void adjustSFXVolume(float newVal)
	{
		Message msg = Message.obtain();
	      if(msg==null){
	          msg = new Message();
	      }
	      msg.what = AirWingsAudio.ADJUSTSFXVOLUME;
	      Bundle data = new Bundle();
	      data.putFloat("newVal", newVal);    
	      msg.setData(data);
	      awActivity.audioHandler.sendMessage(msg);
	}
	
	
	public void adjustSFXVolumeUI(float newVal)
	{
		sfxVolume = newVal;
		
	    for(int iter=0; iter<AirWingsAudio.MAX_SOUND_CHANNELS; iter++)
	    {
	    	Integer streamID =  channelToSoundPoolMap.get(iter);
	    	if(streamID != null)
	    		mSoundPool.setVolume(streamID, sfxVolume, sfxVolume);
	    }
	}
	
	public void stopSound(int channel)
	{
		stopSoundByChannel(channel);				
	}
	
	public void soundMaint()
	{
		boolean anyEnded = false;
		long currTime = System.currentTimeMillis();
		
		for(int iter=0; iter<MAX_SOUND_CHANNELS; iter++)
		{
			if(endOfSFX[iter] != -1 && endOfSFX[iter] < currTime)
			{
				endOfSFX[iter] = -1;
				channelStatus[iter] = false;
				anyEnded = true;
			}
			else
				channelStatus[iter] = true;
		}
		
		if(anyEnded)
			awActivity.AWView.awLib.stopSounds(channelStatus);
	}
	
	/**
	 * Holds the format fields of one WAV header. Only the duration in time is read elsewhere in
	 * this class.
	 */
	public class wavData {
		
		wavData(int inPCMformat, int insNumChannels, int insSampleRate, int insBitWidth, int inPCMsize, InputStream insStream) {
			
			channel = insNumChannels;
			rate = insSampleRate;
			bits = insBitWidth;
			format = inPCMformat;
			size = inPCMsize;
			
			//Seconds = Bytes / (Sample Rate * Channels * Bits Per Sample / 8)

			time = (long) (size / (rate * channel * bits / 8.0f) * 1000f);
			
		}
					
		int channel;
		int rate;
		int bits;
		int format;
		int size;
		
		long time;
		
		byte[] PCMdata;

	}
	
	private wavData readRawWavFile(int resID) throws IOException {
		// Read the sound file into a WAV audio format to determine what it is
		InputStream mStream = res.openRawResource(resID);
	 
		// The first 44 bytes are read as little-endian, as WAV stores them. Format and channel
		// count are at offset 20, sample rate at 24 and bits per sample at 34, and the first chunk
		// tag after the format block is at 36.
		ByteBuffer mHeader = ByteBuffer.allocate(HEADER_SIZE);
		mHeader.order(ByteOrder.LITTLE_ENDIAN);
		mStream.read(mHeader.array(), mHeader.arrayOffset(), mHeader.capacity());     
		mHeader.rewind();
	 
	    mHeader.position(20);   
	    int format = mHeader.getShort();
	    int channels = mHeader.getShort();
	    int rate = mHeader.getInt();
	    mHeader.position(34);
	    int bits = mHeader.getShort();  
	 
	    //skip past all of the header junk to the raw data
	    int tag = mHeader.getInt();
	    // When a chunk is not the data chunk, its size is read and that many bytes are skipped,
	    // and then the next 8-byte tag and size pair is read into the start of the buffer. The
	    // loop ends on the data chunk, and the buffer is then placed at its size field.
	    while(tag != 0x61746164){ //0x61746164 is "data" in ASCII
	        int skip = mHeader.getInt();
	        mStream.skip(skip);
	        mHeader.rewind();
	        mStream.read(mHeader.array(), mHeader.arrayOffset(), 8);
	        mHeader.rewind();
	        tag = mHeader.getInt();
	    }

	    // This is the byte length of the PCM data, which wavData uses for the duration. No sample
	    // bytes are read.
	    int PCMsize = mHeader.getInt();
	    mStream.close();
	 
	    return new wavData(format, channels, rate, bits, PCMsize, mStream);
	}
	

}

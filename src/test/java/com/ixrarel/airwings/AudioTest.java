/*
 * Exercises the game's music and sound effects. Tests call AirWingsLib's engine-facing methods
 * through engine(), read the music player and sound pool out of AWAudio by reflection, and check
 * them through their Robolectric shadows. Effect tests also run frames and look for the stopSounds
 * call the engine receives.
 */
package com.ixrarel.airwings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

public class AudioTest extends GameTestSupport {

	/**
	 * Read afresh on each call because the player object can be replaced, as the rebuild test
	 * shows.
	 */
	MediaPlayer song() throws Exception {
		return (MediaPlayer) field(game.AWAudio, "backgroundMusic");
	}

	List<ShadowSoundPool.Playback> plays(int resource) throws Exception {
		return shadowOf((SoundPool) field(game.AWAudio, "mSoundPool")).getResourcePlaybacks(resource);
	}

	@Test
	public void songsStartPauseResumeAndStop() throws Exception {
		// Without media info the shadow player cannot prepare a source; this gives every source a
		// 1000 ms length and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		start();
		engine("playSong", 1, false, 0.5f);
		assertEquals(R.raw.surfandturf, shadowOf(song()).getSourceResId());
		assertTrue(song().isPlaying());
		assertEquals(0.5f, shadowOf(song()).getLeftVolume(), 0);
		engine("pauseSong");
		assertFalse(song().isPlaying());
		engine("resumeSong");
		assertTrue(song().isPlaying());

		// Pausing the activity stops the song, and regaining window focus starts it again.
		controller.pause();
		assertFalse(song().isPlaying());
		game.onWindowFocusChanged(true);
		assertTrue(song().isPlaying());

		game.AWAudio.adjustVolume(0.25f);
		// idle runs whatever the volume change posted to the main looper before the player's
		// volume is read.
		idle();
		assertEquals(0.25f, shadowOf(song()).getLeftVolume(), 0);
		game.audioHandler.sendEmptyMessage(AirWingsAudio.STOPSONG);
		idle();
		assertFalse(song().isPlaying());
	}

	@Test
	public void aSongWhosePlayerFailedIsRebuiltAndResumes() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		start();
		engine("playSong", 1, false, 1f);
		MediaPlayer failed = song();
		// EMULATE makes calls in an invalid state behave as on a device instead of throwing;
		// releasing the player leaves it in such a state for the pause that follows.
		shadowOf(failed).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		failed.release();
		engine("pauseSong");
		assertNotSame(failed, song());
		// pause() is invalid on a player that never started, so it waits prepared for the resume.
		assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(song()).getState());
		engine("resumeSong");
		assertTrue(song().isPlaying());
	}

	@Test
	public void aSongPausedByTheGameStaysPausedWhenFocusReturns() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		start();
		engine("playSong", 0, true, 1f);
		assertFalse(song().isPlaying());
		game.onWindowFocusChanged(true);
		assertFalse(song().isPlaying());
	}

	@Test
	public void effectsPlayOnChannelsAndTheirEndReachesTheEngine() throws Exception {
		startPastSplash();
		// Of the effects played, the ones with first arguments 3 and 4 are expected as false in
		// the 30-entry stopSounds array below. The one with 7 is stopped explicitly and stays true
		// there.
		engine("playSound2D", 3, 5, 1f, 1f, 1f, 1f, false);
		assertEquals(1, plays(R.raw.turretexplosion).size());
		assertEquals(1f, plays(R.raw.turretexplosion).get(0).leftVolume, 0);
		game.AWAudio.adjustSFXVolume(0.4f);
		idle();
		engine("playSound2D", 4, 0, 1f, 1f, 1f, 1f, false);
		assertEquals(0.4f, plays(R.raw.spitwadhit).get(0).leftVolume, 0);
		engine("playSound2D", 7, 1, 1f, 1f, 1f, 1f, false);
		engine("stopSound", 7);

		Thread.sleep(20);
		ShadowAirWingsLib.calls.clear();
		frame();
		boolean[] playing = new boolean[30];
		java.util.Arrays.fill(playing, true);
		playing[3] = false;
		playing[4] = false;
		assertTrue(ShadowAirWingsLib.calls.contains("stopSounds " + java.util.Arrays.toString(playing)));
		ShadowAirWingsLib.calls.clear();
		// A second frame with no change in between sends no stopSounds, so the report is expected
		// only once.
		frame();
		assertFalse(ShadowAirWingsLib.calls.toString().contains("stopSounds"));
	}
}

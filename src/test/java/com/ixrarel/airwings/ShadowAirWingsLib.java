/*
 * Replaces AirWingsLib under Robolectric so that each engine call from the Java side appends one
 * line to a shared static log. The line holds the method name followed by its arguments separated
 * by spaces, and tests compare the log against exact lists.
 */
package com.ixrarel.airwings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Plays the native engine in tests: records each call the Java side makes into it. */
@Implements(AirWingsLib.class)
public class ShadowAirWingsLib {
	/**
	 * Static, so every shadow instance shares it and it keeps entries until cleared; tests clear
	 * it before checking only later calls.
	 */
	static final List<String> calls = new ArrayList<>();
	/**
	 * The answer backPressed returns, which decides whether the activity treats Back as taken by
	 * the engine; it starts false.
	 */
	static boolean takesBack;

	/**
	 * Touch calls log the pointer id first, then the coordinates as given.
	 */
	@Implementation protected void touchesBegan(long id, int x, int y) { calls.add("touchesBegan " + id + " " + x + " " + y); }
	@Implementation protected void touchesMoved(long id, int x, int y) { calls.add("touchesMoved " + id + " " + x + " " + y); }
	@Implementation protected void touchesEnded(long id, int x, int y) { calls.add("touchesEnded " + id + " " + x + " " + y); }
	@Implementation protected void setTaps(int numTaps) { calls.add("setTaps " + numTaps); }
	@Implementation protected void updateAccelerate(float x, float y, float z) { calls.add("updateAccelerate " + x + " " + y + " " + z); }
	/**
	 * Always returns true.
	 */
	@Implementation protected boolean openMenu() { calls.add("openMenu"); return true; }
	@Implementation protected boolean backPressed() { calls.add("backPressed"); return takesBack; }
	@Implementation protected void musicSwitchAction(boolean on) { calls.add("musicSwitchAction " + on); }
	@Implementation protected void sfxSwitchAction(boolean on) { calls.add("sfxSwitchAction " + on); }
	/**
	 * Floats are logged in Java's string form, so 0.25f logs as 0.25 and 2f as 2.0, which is how
	 * tests write their expected values.
	 */
	@Implementation protected void musicSliderMoved(float v) { calls.add("musicSliderMoved " + v); }
	@Implementation protected void sfxSliderAction(float v) { calls.add("sfxSliderAction " + v); }
	@Implementation protected void controlSensitivitySliderAction(float v) { calls.add("controlSensitivitySliderAction " + v); }
	@Implementation protected void videoQualitySliderAction(float v) { calls.add("videoQualitySliderAction " + v); }
	/**
	 * Arrays are logged with Arrays.toString, matching expected strings built the same way.
	 */
	@Implementation protected void setButtonPositions(float[] p) { calls.add("setButtonPositions " + Arrays.toString(p)); }
	/**
	 * Only the first numBytes bytes are decoded, using the platform default charset.
	 */
	@Implementation protected void didReceiveData(byte[] data, int numBytes, long id, boolean reliable) {
		calls.add("didReceiveData " + new String(data, 0, numBytes) + " " + id + " " + reliable);
	}
	@Implementation protected void closeCredits() { calls.add("closeCredits"); }
	@Implementation protected void closePause(int choice) { calls.add("closePause " + choice); }
	@Implementation protected void closeSettings() { calls.add("closeSettings"); }
	@Implementation protected void closeCheat(int choice) { calls.add("closeCheat " + choice); }
	@Implementation protected void doneUpgrade() { calls.add("doneUpgrade"); }
	@Implementation protected void doUpgrade() { calls.add("doUpgrade"); }
	@Implementation protected void cancelUpgrade() { calls.add("cancelUpgrade"); }
	@Implementation protected void gotMatchPlayer(long id) { calls.add("gotMatchPlayer " + id); }
	@Implementation protected void gotLocalPlayer(long id) { calls.add("gotLocalPlayer " + id); }
	@Implementation protected void gotPlayersSoStartGame() { calls.add("gotPlayersSoStartGame"); }
	@Implementation protected void playerChangedState(long id, int state) { calls.add("playerChangedState " + id + " " + state); }
	@Implementation protected void stopSounds(boolean[] sounds) { calls.add("stopSounds " + Arrays.toString(sounds)); }
	@Implementation protected void AirWingsShutdown() { calls.add("AirWingsShutdown"); }
	@Implementation protected void HeartBeatTimerCallback() { calls.add("HeartBeatTimerCallback"); }
}

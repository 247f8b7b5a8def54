/*
 * Drives the game's screens and checks which engine calls each on-screen action produces, by
 * comparing the log kept by ShadowAirWingsLib. Each test launches the game and asks the engine
 * side for a screen. It then acts on views by scrolling, touching, clicking or sending keys, and
 * idles so posted main-thread work runs before asserting. The tests cover the settings, pause,
 * credits, edit-controls and level-cheat screens, how Back and Menu are routed, and how pausing
 * closes screens and stops engine ticks until focus returns.
 */
package com.ixrarel.airwings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import java.util.Arrays;
import org.junit.Test;

public class ScreensTest extends GameTestSupport {
	/**
	 * Looks up a settings switch or slider by id; findViewById is generic, so the return type does
	 * the cast.
	 */
	NoFlingHorizontalScroll control(int id) {
		return game.findViewById(id);
	}

	/**
	 * Sends one touch at (1,1) with the given action, then idles so handlers the view posts run
	 * before the test asserts.
	 */
	static void touch(View view, int action) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
		idle();
	}

	/** Drags a control to x and lets go. */
	static void release(View control, int x) {
		// The scroll offset is set directly rather than by MOVE events. Only the ACTION_UP that
		// follows makes the control snap and report, as the assertions after each release show.
		control.scrollTo(x, 0);
		touch(control, MotionEvent.ACTION_UP);
	}

	/**
	 * Reads the activity's private AWSettings field, so assertions see the same object the
	 * controls update.
	 */
	AirWingsSettings settings() throws Exception {
		return (AirWingsSettings) field(game, "AWSettings");
	}

	/**
	 * Both views must be visible: settings opens over the main view, unlike the cheat view, which
	 * hides mainView. The 100 ms idle gives delayed main-thread work time to run first.
	 */
	void openSettings() throws Exception {
		engine("switchToSettingsView");
		idleFor(100);
		assertEquals(View.VISIBLE, visibility(R.id.settingsView));
		assertEquals(View.VISIBLE, visibility(R.id.mainView));
	}

	@Test
	public void settingsControlsStartFromTheCurrentValuesAndSetThem() throws Exception {
		start();
		openSettings();
		int[] ids = {R.id.musicswitchscroller, R.id.musicvolumeslider, R.id.soundeffectsswitchscroller,
				R.id.soundeffectsvolumeslider, R.id.sensitivityslider, R.id.vibrationswitchscroller};
		// Expected starting offsets for the six controls, in the order of ids. All three switches
		// start at 0, which the releases below show is the on position.
		int[] placed = {0, 65, 0, 16, 121, 0};
		for (int i = 0; i < ids.length; i++) {
			assertEquals(placed[i], control(ids[i]).getScrollX());
		}

		// Releasing a switch at 17 snaps it to 33 and turns it off, while 16 snaps back to 0 and
		// on, so the snap point lies between 16 and 17.
		release(control(R.id.musicswitchscroller), 17);
		release(control(R.id.soundeffectsswitchscroller), 17);
		release(control(R.id.vibrationswitchscroller), 17);
		assertEquals(33, control(R.id.musicswitchscroller).getScrollX());
		assertTrue(settings().musicOff);
		assertTrue(settings().sfxOff);
		assertFalse(settings().vibrationOn);
		release(control(R.id.musicswitchscroller), 16);
		assertEquals(0, control(R.id.musicswitchscroller).getScrollX());
		assertFalse(settings().musicOff);
		// The vibration switch only changes the settings object. Music and sound effects also tell
		// the engine, with true meaning on.
		assertEquals(Arrays.asList("musicSwitchAction false", "sfxSwitchAction false", "musicSwitchAction true"), ShadowAirWingsLib.calls);

		// Clears the log so that only the slider calls are compared below.
		ShadowAirWingsLib.calls.clear();
		// Worked values: the music slider at 81 reports 82/163, about 0.503; the sound-effects
		// slider at 163 reports 0.0; the sensitivity slider at 0 reports 2.5. Each value is also
		// stored in the settings object.
		release(control(R.id.musicvolumeslider), 81);
		release(control(R.id.soundeffectsvolumeslider), 163);
		release(control(R.id.sensitivityslider), 0);
		assertEquals(Arrays.asList("musicSliderMoved " + 82 / 163f, "sfxSliderAction 0.0", "controlSensitivitySliderAction 2.5"), ShadowAirWingsLib.calls);
		assertEquals(82 / 163f, settings().musicVol, 0);
		assertEquals(0f, settings().sfxVol, 0);
		assertEquals(2.5f, settings().sensitivityLevel, 0);
	}

	@Test
	public void doneAndBackLeaveTheSettings() throws Exception {
		start();
		openSettings();
		View done = game.findViewById(R.id.settingsdonebutton);
		// A down then an up on the button counts as a press, closing settings with one
		// closeSettings call.
		touch(done, MotionEvent.ACTION_DOWN);
		touch(done, MotionEvent.ACTION_UP);
		assertEquals(View.GONE, visibility(R.id.settingsView));
		assertEquals(Arrays.asList("closeSettings"), ShadowAirWingsLib.calls);

		openSettings();
		touch(done, MotionEvent.ACTION_DOWN);
		// Moving to (-50,-50), outside the button, before lifting cancels the press: settings
		// stays open and no second closeSettings is logged.
		done.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, -50, -50, 0));
		touch(done, MotionEvent.ACTION_UP);
		assertEquals(View.VISIBLE, visibility(R.id.settingsView));

		// Back while settings is open closes it like Done does, logging closeSettings rather than
		// backPressed.
		game.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals(View.GONE, visibility(R.id.settingsView));
		assertEquals(Arrays.asList("closeSettings", "closeSettings"), ShadowAirWingsLib.calls);
	}

	@Test
	public void savedSettingsComeBackAtTheNextStart() throws Exception {
		start();
		// On the first run no stored values are applied: no engine calls are made and music volume
		// keeps 0.6.
		engine("retrievePreferences");
		assertTrue(ShadowAirWingsLib.calls.isEmpty());
		assertEquals(0.6f, settings().musicVol, 0);

		AirWingsSettings chosen = settings();
		chosen.musicOff = true;
		chosen.musicVol = 0.25f;
		chosen.sfxVol = 0.5f;
		chosen.sensitivityLevel = 2f;
		chosen.qualityLevel = 0.5f;
		chosen.vibrationOn = false;
		float[] buttons = new float[12];
		// Positions -3, -1.5, 0 up to 13.5 make each of the twelve slots distinct, so a reordered
		// array would fail the string comparison.
		for (int i = 0; i < buttons.length; i++) buttons[i] = i * 1.5f - 3;
		engine("commitPreferences", buttons);
		// Polls up to 100 times at 20 ms, about two seconds, until N2Data holds at least 67 bytes.
		// This covers a write that finishes after commitPreferences returns, since the second
		// start must read the finished file.
		for (int i = 0; i < 100 && game.getFileStreamPath("N2Data").length() < 67; i++) Thread.sleep(20);

		// The second start reads the stored preferences and replays each value into the engine;
		// music off is sent as musicSwitchAction false.
		start();
		engine("retrievePreferences");
		AirWingsSettings read = settings();
		assertTrue(read.musicOff);
		assertFalse(read.sfxOff);
		assertFalse(read.vibrationOn);
		assertEquals(0.5f, read.qualityLevel, 0);
		// containsAll ignores order and any other calls made during the restart.
		assertTrue(ShadowAirWingsLib.calls.containsAll(Arrays.asList("musicSwitchAction false", "musicSliderMoved 0.25",
				"sfxSwitchAction true", "sfxSliderAction 0.5", "controlSensitivitySliderAction 2.0",
				"videoQualitySliderAction 0.5", "setButtonPositions " + Arrays.toString(buttons))));
	}

	/**
	 * Asks the engine side to show the pause dialog and fails at once if it is not showing.
	 */
	Dialog pauseMenu() throws Exception {
		engine("displayPauseDialog");
		Dialog dialog = latestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/**
	 * Sends a full key press, down then up, so the dialog gets both halves.
	 */
	static void key(Dialog dialog, int keyCode) {
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		idle();
	}

	@Test
	public void pauseMenuTellsTheEngineWhichChoice() throws Exception {
		start();
		// Resume Game is choice 1 and Settings is choice 2; each call opens a fresh dialog.
		click(pauseMenu(), "Resume Game");
		click(pauseMenu(), "Settings");
		Dialog menu = pauseMenu();
		// The Menu key leaves the pause dialog open and logs nothing, while Back closes it as
		// choice 1, the same as Resume Game.
		key(menu, KeyEvent.KEYCODE_MENU);
		assertTrue(menu.isShowing());
		key(menu, KeyEvent.KEYCODE_BACK);
		assertFalse(menu.isShowing());
		assertEquals(Arrays.asList("closePause 1", "closePause 2", "closePause 1"), ShadowAirWingsLib.calls);
	}

	@Test
	public void creditsCloseWithOkOrBack() throws Exception {
		start();
		// OK and Back each close the credits dialog and log one closeCredits.
		engine("displayCreditsDialog");
		click(latestDialog(), "OK");
		assertFalse(latestDialog().isShowing());
		engine("displayCreditsDialog");
		key(latestDialog(), KeyEvent.KEYCODE_BACK);
		assertFalse(latestDialog().isShowing());
		assertEquals(Arrays.asList("closeCredits", "closeCredits"), ShadowAirWingsLib.calls);
	}

	@Test
	public void editControlsShowTheirInstructionsDarkOnWhite() throws Exception {
		start();
		// This dialog is opened by a message to the view handler, and idle delivers it.
		game.awViewHandler.sendEmptyMessage(AirWings.DISPLAY_EDITBUTTONS_DIALOG);
		idle();
		// The instructions are found by their string resource and must be drawn in black.
		TextView instructions = (TextView) withText(latestDialog().getWindow().getDecorView(), game.getString(R.string.editButtons));
		assertEquals(Color.BLACK, instructions.getCurrentTextColor());
		click(latestDialog(), "OK");
		assertFalse(latestDialog().isShowing());
	}

	@Test
	public void levelCheatPicksALevelOrGoesBack() throws Exception {
		start();
		// Button labels in order; the chosen index, 0 to 2, is what closeCheat receives.
		String[] levels = {"Forest", "Desert", "Swamp"};
		for (int level = 0; level < 3; level++) {
			engine("switchToCheatView");
			assertEquals(View.VISIBLE, visibility(R.id.cheatView));
			assertEquals(View.GONE, visibility(R.id.mainView));
			withText(game.findViewById(R.id.cheatView), levels[level]).performClick();
			idle();
			assertEquals(View.GONE, visibility(R.id.cheatView));
			assertEquals(View.VISIBLE, visibility(R.id.mainView));
		}
		assertEquals(Arrays.asList("closeCheat 0", "closeCheat 1", "closeCheat 2"), ShadowAirWingsLib.calls);
		engine("switchToCheatView");
		// Back leaves the cheat view without a choice, so no fourth call is logged.
		game.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals(View.VISIBLE, visibility(R.id.mainView));
		assertEquals(3, ShadowAirWingsLib.calls.size());
	}

	@Test
	public void elsewhereTheEngineDecidesBackAndMenu() throws Exception {
		start();
		// takesBack sets what the shadow backPressed returns. When the engine takes Back, onKeyUp
		// reports it as handled and dontSaveMenuState stays false; when the engine declines,
		// dontSaveMenuState becomes true.
		ShadowAirWingsLib.takesBack = true;
		assertTrue(game.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertFalse(game.dontSaveMenuState);
		ShadowAirWingsLib.takesBack = false;
		game.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(game.dontSaveMenuState);
		// Outside the dialogs, Menu goes to openMenu, whose true answer onKeyUp returns.
		assertTrue(game.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
		assertEquals(Arrays.asList("backPressed", "backPressed", "openMenu"), ShadowAirWingsLib.calls);
	}

	@Test
	public void pausingClosesScreensAndStopsTheEngineUntilFocusReturns() throws Exception {
		startPastSplash();
		// Once past the splash, the activity is registered as a sensor listener.
		SensorManager sensors = game.getSystemService(SensorManager.class);
		assertTrue(shadowOf(sensors).hasListener(game));
		openSettings();
		engine("displayCreditsDialog");
		Dialog credits = latestDialog();
		Dialog pause = pauseMenu();
		// The log is cleared so only the calls made by pausing are checked.
		ShadowAirWingsLib.calls.clear();
		// Pausing closes the settings view, the credits dialog and the pause dialog, and
		// unregisters the sensor listener. It logs closeSettings, closePause 4 and
		// AirWingsShutdown, in that order.
		controller.pause();
		idle();
		assertEquals(View.GONE, visibility(R.id.settingsView));
		assertFalse(credits.isShowing());
		assertFalse(pause.isShowing());
		assertFalse(shadowOf(sensors).hasListener(game));
		assertEquals(Arrays.asList("closeSettings", "closePause 4", "AirWingsShutdown"), ShadowAirWingsLib.calls);
		// A frame drawn while paused must not reach the engine's heartbeat.
		frame();
		assertFalse(ShadowAirWingsLib.calls.contains("HeartBeatTimerCallback"));

		// After resume and regained focus the sensor listener is back. Once the splash is passed,
		// a drawn frame logs the heartbeat again.
		controller.resume();
		game.onWindowFocusChanged(true);
		assertTrue(shadowOf(sensors).hasListener(game));
		passSplash();
		frame();
		assertTrue(ShadowAirWingsLib.calls.contains("HeartBeatTimerCallback"));
	}
}
